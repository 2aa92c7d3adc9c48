/*
 * Checks the binary names JdtUtil gives anonymous types: one read from a library class file, and
 * one inside a member class of a compilation unit built in a working copy. The second test also
 * checks that getAllTypeNames lists that type exactly once.
 */
package jetbrains.teamcity.core;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import jetbrains.teamcity.core.test.DemoProject;
import jetbrains.teamcity.testing.IdeTestRunner;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IType;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The binary names JdtUtil gives Java types, anonymous ones too. */
@RunWith(IdeTestRunner.class)
public class JdtUtilTest {

	@Test
	public void anAnonymousTypeOfAClassFileHasItsBinaryName() throws Exception {
		IType type = DemoProject.get().findType("java.util.Collections").getPackageFragment()
				.getOrdinaryClassFile("Collections$1.class").getType();
		assertEquals("java.util.Collections$1", JdtUtil.getQualifiedName(type));
	}

	@Test
	public void anAnonymousTypeInAMemberClassIsNamedOnce() throws Exception {
		ICompilationUnit cu = DemoProject.get().findType("demo.CalculatorTest").getPackageFragment()
				.getCompilationUnit("Outer.java").getWorkingCopy(null);
		try {
			// The buffer is replaced and reconciled so the working copy holds Outer with two
			// anonymous classes in Inner; the one in field b is the second, hence the $2 expected
			// below.
			cu.getBuffer().setContents("package demo;\n\nclass Outer {\n\tclass Inner {\n\t\tObject a = new Object() {};\n\t\tObject b = new Object() {};\n\t}\n}\n");
			cu.reconcile(ICompilationUnit.NO_AST, false, null, null);
			IType b = (IType) cu.getType("Outer").getType("Inner").getField("b").getChildren()[0];
			assertEquals("demo.Outer$Inner$2", JdtUtil.getQualifiedName(b));
			// frequency counts how many values of the name map are b, so an entry under a second
			// name would make it 2.
			assertEquals(1, Collections.frequency(JdtUtil.getAllTypeNames(cu).values(), b));
		} finally {
			// Discarded in finally, so the edited contents are not kept whatever the assertions
			// do.
			cu.discardWorkingCopy();
		}
	}
}
