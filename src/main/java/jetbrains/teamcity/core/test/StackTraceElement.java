package jetbrains.teamcity.core.test;

/**
 * A trace line read by one of the parsers of this package. Note that inside this package the name shadows
 * {@link java.lang.StackTraceElement}.
 */
class StackTraceElement implements IStackTraceElement {
  /**
   * All fields are final, so an element never changes after a parser builds it.
   */
  private final Type myType;
  private final String myLine;
  private final String myClassName;
  private final String myFileName;
  private final Integer myLineNumber;

  /**
   * @param type the parser that read the line
   * @param line the whole trace line
   * @param className the fully qualified class of a Java frame, or null
   * @param fileName the source file path the line points to, or null
   * @param lineNumber the line in that file, or null
   */
  StackTraceElement(Type type, String line, String className, String fileName, Integer lineNumber) {
    // No argument is checked; for example, a null line makes toString return null.
    myType = type;
    myLine = line;
    myClassName = className;
    myFileName = fileName;
    myLineNumber = lineNumber;
  }

  public Type getType() {
    return myType;
  }

  public String getLine() {
    return myLine;
  }

  public String getClassName() {
    return myClassName;
  }

  public String getFileName() {
    return myFileName;
  }

  public Integer getLineNumber() {
    return myLineNumber;
  }

  /**
   * The trace line: what the view shows and its stack filter matches against.
   */
  @Override
  public String toString() {
    // The raw line is returned, so changing this output changes what the view shows and what its
    // filter matches.
    return myLine;
  }
}
