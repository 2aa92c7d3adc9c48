/*
 * Feeds stack traces wrapped in a TestInfo to the shared TestTraceParser and checks the element
 * each line becomes: its type and, for recognised lines, the file, the line number and, for Java,
 * the class. The parser is a singleton with settable custom patterns, so the @After method resets
 * them to an empty list and no test's patterns reach another test.
 */
package jetbrains.teamcity.core.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import jetbrains.buildServer.messages.Status;
import jetbrains.buildServer.tests.TestInfo;
import jetbrains.buildServer.tests.TestName;
import jetbrains.teamcity.testing.IdeTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** How TestTraceParser splits a test's stack trace and which parser reads each line. */
@RunWith(IdeTestRunner.class)
public class TestTraceParserTest {

	@After
	public void noPatterns() {
		TestTraceParser.getInstance().setCustomPatterns(Collections.<ICustomPattern>emptyList());
	}

	@Test
	public void javaLinesGiveTheOuterClassAndOthersAreUnknown() {
		// \r\n and \n both end lines, and the blank line between the two traces yields no element,
		// so five lines give four elements.
		List<IStackTraceElement> lines = parse("junit.framework.AssertionFailedError: boom\r\n"
				+ "\tat demo.Outer$Inner.run(Outer.java:12)\n\n"
				+ "junit.framework.ComparisonFailure: other\n"
				+ "\tat java.lang.Thread.run(Native Method)");
		assertEquals(4, lines.size());
		assertEquals(IStackTraceElement.Type.JUNIT, lines.get(0).getType());
		assertEquals("junit.framework.AssertionFailedError: boom", lines.get(0).getLine());
		IStackTraceElement frame = lines.get(1);
		assertEquals(IStackTraceElement.Type.JUNIT, frame.getType());
		// The nested class Outer$Inner is reported as its outer class demo.Outer, and the file
		// name is built from the package path and the source file: demo/Outer.java.
		assertEquals("demo.Outer", frame.getClassName());
		assertEquals("demo/Outer.java", frame.getFileName());
		assertEquals(Integer.valueOf(12), frame.getLineNumber());
		// Neither the second exception header nor the Native Method frame, which has no line
		// number, is recognised.
		assertEquals(IStackTraceElement.Type.UNKNOWN, lines.get(2).getType());
		assertEquals(IStackTraceElement.Type.UNKNOWN, lines.get(3).getType());
	}

	@Test
	public void cLinesOfTheThreeFormsGiveFileAndLine() {
		List<IStackTraceElement> lines = parse(
				"Assertion '0==1' failed at [..]/dir/file.c:17([..]/dir/file.c:18)\n"
						+ "test: OsTimerTest::testOneShotAt (F) line: 269 os/OsTimerTest.cpp\n"
						+ "c:\\unit\\triangle.cpp(30):Assertion");
		assertEquals("../dir/file.c", lines.get(0).getFileName());
		assertEquals(Integer.valueOf(18), lines.get(0).getLineNumber());
		assertEquals("os/OsTimerTest.cpp", lines.get(1).getFileName());
		assertEquals(Integer.valueOf(269), lines.get(1).getLineNumber());
		assertEquals("c:\\unit\\triangle.cpp", lines.get(2).getFileName());
		assertEquals(Integer.valueOf(30), lines.get(2).getLineNumber());
		for (IStackTraceElement line : lines) {
			assertEquals(IStackTraceElement.Type.CUNIT, line.getType());
		}
	}

	@Test
	public void aCustomPatternReadsOnlyLinesWhoseLineGroupIsANumber() {
		// A custom pattern is a pair of regular expressions whose first groups give the file and
		// the line number.
		TestTraceParser.getInstance().setCustomPatterns(Collections.<ICustomPattern>singletonList(new ICustomPattern() {
			public String getName() {
				return "perl";
			}

			public String getFilePathPattern() {
				return ".* at (\\S+) line \\w+\\.";
			}

			public String getLineNumberPattern() {
				return ".* at \\S+ line (\\w+)\\.";
			}
		}));
		// The second line still matches, because \w+ accepts "seven", but its line group is not a
		// number, so that line is UNKNOWN.
		List<IStackTraceElement> lines = parse("died at lib/Calc.pm line 7.\ndied at lib/Calc.pm line seven.");
		assertEquals(IStackTraceElement.Type.CUSTOM, lines.get(0).getType());
		assertEquals("lib/Calc.pm", lines.get(0).getFileName());
		assertEquals(Integer.valueOf(7), lines.get(0).getLineNumber());
		assertEquals(IStackTraceElement.Type.UNKNOWN, lines.get(1).getType());

		// null is accepted and leaves an empty list, after which the same line is no longer
		// recognised.
		TestTraceParser.getInstance().setCustomPatterns(null);
		assertTrue(TestTraceParser.getInstance().getCustomPatterns().isEmpty());
		assertEquals(IStackTraceElement.Type.UNKNOWN, parse("died at lib/Calc.pm line 7.").get(0).getType());
	}

	private static List<IStackTraceElement> parse(String trace) {
		// Wraps the trace as the failure text of a test named t with status FAILURE, and copies
		// the result into a list so elements can be taken by index.
		return new java.util.ArrayList<IStackTraceElement>(TestTraceParser.getInstance()
				.parse(new TestInfo(new TestName("t"), Status.FAILURE, 1, trace, null, null)));
	}
}
