package jetbrains.teamcity.core.test;

/**
 * A user-defined way to read trace lines that no built-in parser understands: two regular expressions that must each
 * match a whole line; group 1 of the first is the source file path, group 1 of the second the line number.
 */
public interface ICustomPattern {

  /**
   * @return the name the user gave the pattern
   */
  String getName();

  /**
   * @return the regular expression whose group 1 is the file path
   */
  String getFilePathPattern();

  /**
   * @return the regular expression whose group 1 is the line number
   */
  String getLineNumberPattern();
}
