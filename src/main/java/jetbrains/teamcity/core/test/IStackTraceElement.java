package jetbrains.teamcity.core.test;

/**
 * One line of a test's stack trace, as a parser read it: the line itself and, when the parser found them, the class,
 * the source file and the line number it points to.
 */
public interface IStackTraceElement {

  /**
   * Which parser read the line.
   */
  enum Type {
    /** A Java (JUnit) frame or the JUnit assertion header. */
    JUNIT,
    /** A C/C++ unit test frame (CUnit, CppUnit and the like). */
    CUNIT,
    /** A line matched by one of the user's custom patterns. */
    CUSTOM,
    /** A line no parser could read. */
    UNKNOWN
  }

  /**
   * @return the whole trace line
   */
  String getLine();

  /**
   * @return the fully qualified class of a Java frame, or null
   */
  String getClassName();

  /**
   * @return the path of the source file the line points to (as written in the trace), or null
   */
  String getFileName();

  /**
   * @return the 1-based line number in that file, or null
   */
  Integer getLineNumber();

  /**
   * An UNKNOWN element has only its line; its class, file and line number are null.
   */
  Type getType();
}
