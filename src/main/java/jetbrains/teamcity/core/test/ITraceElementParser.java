package jetbrains.teamcity.core.test;

/**
 * Reads one line of a stack trace.
 */
interface ITraceElementParser {

  /**
   * @param line a trimmed, non-empty trace line
   * @return the element the line describes, or null when this parser cannot read it
   */
  IStackTraceElement parse(String line);
}
