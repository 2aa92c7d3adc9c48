package jetbrains.teamcity.ui.views;

import jetbrains.buildServer.tests.TestInfo;
import jetbrains.teamcity.core.test.TestTraceParser;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Gives the stack trace table of the tests view its rows: the input is the selected test's {@link TestInfo}, the rows
 * are its trace lines as {@link jetbrains.teamcity.core.test.IStackTraceElement}s, read by {@link TestTraceParser}
 * (JUnit, C/C++ and the user's custom patterns).
 */
public class TestViewStackContentProvider implements IStructuredContentProvider {

  /**
   * Any input other than a TestInfo, null included, gives an empty table. The trace is parsed
   * again on every call.
   */
  public Object[] getElements(Object inputElement) {
    if (inputElement instanceof TestInfo) {
      return TestTraceParser.getInstance().parse((TestInfo) inputElement).toArray();
    }
    return new Object[0];
  }

  /**
   * Nothing is kept from the input, so a change of input needs no work here.
   */
  public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
  }

  public void dispose() {
  }
}
