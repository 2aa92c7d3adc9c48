/*
 * Turns one line of C/C++ unit-test output into a stack-trace element with a file path and line
 * number, and no class. Three line shapes are tried in order, and the first match wins. A line
 * that matches none, or whose number is empty, gives null.
 */
package jetbrains.teamcity.core.test;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.teamcity.core.Debug;

class CUnitParser implements ITraceElementParser {
  private static final Pattern C_TRACE_ELEMENT_PATTERN_0 = Pattern.compile(".*failed at (.*\\..*):\\d*\\((.*\\..*):(\\d*)\\).*");
  private static final Pattern C_TRACE_ELEMENT_PATTERN_1 = Pattern.compile(".*: (.*::.*) *line: *(\\d*) (.*\\..*).*");
  private static final Pattern C_TRACE_ELEMENT_PATTERN_2 = Pattern.compile("(.*\\..*)\\((\\d*)\\).*");

  public IStackTraceElement parse(String line) {
    try {
      // Matches "failed at A:N(path:line)" and takes the path and line from inside the
      // parentheses.
      Matcher matcher = C_TRACE_ELEMENT_PATTERN_0.matcher(line);
      if (matcher.matches()) {
        return new StackTraceElement(IStackTraceElement.Type.CUNIT, line, null, normilizePath(matcher.group(2)),
          new Integer(matcher.group(3)));
      }
      // Matches "...: Class::method ... line: N path", e.g. "line: 269 os/OsTimerTest.cpp" gives
      // os/OsTimerTest.cpp at 269.
      matcher = C_TRACE_ELEMENT_PATTERN_1.matcher(line);
      if (matcher.matches()) {
        return new StackTraceElement(IStackTraceElement.Type.CUNIT, line, null, normilizePath(matcher.group(3)),
          new Integer(matcher.group(2)));
      }
      // Matches "path(N)...", e.g. "...testtriangle.cpp(30):Assertion" gives that .cpp path at 30.
      matcher = C_TRACE_ELEMENT_PATTERN_2.matcher(line);
      if (!matcher.matches()) {
        return null;
      }
      return new StackTraceElement(IStackTraceElement.Type.CUNIT, line, null, normilizePath(matcher.group(1)),
        new Integer(matcher.group(2)));
    } catch (Throwable t) {
      // An empty digit group makes new Integer throw; the error is logged here and the line yields
      // null.
      Debug.getInstance().log("jetbrains.teamcity.core/debug/parser", t);
    }
    return null;
  }

  private String normilizePath(String path) {
    // Turns every "[..]" into "..", to form a relative path.
    return path.replace("[..]", "..");
  }

  public static void main(String[] args) {
    CUnitParser unitParser = new CUnitParser();
    unitParser.parse("Assertion '0==1' failed at ../../folder/Dir/fileName.c:17(../../folder/Dir/fileName.c:17)");
    unitParser.parse("test: OsTimerTest::testOneShotAt (F) line: 269 os/OsTimerTest.cpp");
    unitParser.parse("c:\\novounittest\\triangledemo\\testtriangle\\testtriangle.cpp(30):Assertion");
  }
}
