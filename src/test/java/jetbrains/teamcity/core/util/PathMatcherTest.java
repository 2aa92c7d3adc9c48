package jetbrains.teamcity.core.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import jetbrains.teamcity.testing.IdeTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Which paths of a patch a server's file name is matched to. */
@RunWith(IdeTestRunner.class)
public class PathMatcherTest {

	@Test
	public void onlyWholeSegmentsMatch() {
		PathMatcher matcher = new PathMatcher(new String[] { "src/demo/MyCalc.java" });
		// Calc.java is only the tail of the segment MyCalc.java, so it matches nothing; the same
		// segments under trunk do match, although trunk differs from src.
		assertEquals("[]", Arrays.toString(matcher.matches("trunk/demo/Calc.java")));
		assertEquals("[src/demo/MyCalc.java]", Arrays.toString(matcher.matches("trunk/demo/MyCalc.java")));
	}
}
