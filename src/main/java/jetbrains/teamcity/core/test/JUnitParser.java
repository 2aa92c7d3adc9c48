/*
 * Reads JUnit failure output line by line. It recognises the AssertionFailedError header, and "at
 * Class.method(File.java:N)" frames. For a frame, it derives the class name and a relative .java
 * path and keeps the line number. Any other line, or one that fails to parse, gives null.
 */
package jetbrains.teamcity.core.test;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.teamcity.core.Debug;

class JUnitParser implements ITraceElementParser {
  private static final Pattern TRACE_ELEMENT_PATTERN = Pattern.compile("^at (.*)\\((.*):(\\d*)\\).*");
  private static final Pattern TRACE_HEADER_PATTERN = Pattern.compile("^junit\\.framework\\.AssertionFailedError:.*");

  public IStackTraceElement parse(String line) {
    try {
      Matcher headerMatcher = TRACE_HEADER_PATTERN.matcher(line);
      if (headerMatcher.matches()) {
        // A header has no class, path or line, only the raw text.
        return new StackTraceElement(IStackTraceElement.Type.JUNIT, line, null, null, null);
      }
      Matcher matcher = TRACE_ELEMENT_PATTERN.matcher(line);
      // Frames without ":N", such as "(Native Method)", do not match and give null.
      if (!matcher.matches()) {
        return null;
      }
      String qualifiedClass = getQualifiedClassName(matcher.group(1));
      String fileName = matcher.group(2);
      String lineNumber = matcher.group(3);
      String filePath = getFilePath(qualifiedClass, fileName);
      return new StackTraceElement(IStackTraceElement.Type.JUNIT, line, qualifiedClass, filePath, new Integer(lineNumber));
    } catch (Exception e) {
      Debug.getInstance().log("jetbrains.teamcity.core/debug/parser", e);
    }
    return null;
  }

  private String getFilePath(String qualifiedClass, String fileName) {
    // The path is built from the class name alone: each dot becomes the platform separator.
    String osPath = qualifiedClass.replace(".", File.separator);
    return osPath + ".java";
  }

  private String getQualifiedClassName(String qualifiedMethodName) {
    // Cuts at the first "$", so "com.foo.Bar$Inner.run" becomes com.foo.Bar. Otherwise it drops
    // the text after the last dot; a name with no dot throws, and the caller logs it.
    int dollarPos = qualifiedMethodName.indexOf("$");
    if (dollarPos != -1) {
      return qualifiedMethodName.substring(0, dollarPos);
    }
    return qualifiedMethodName.substring(0, qualifiedMethodName.lastIndexOf("."));
  }
}
