/*
 * Parses trace lines using user-configured pairs of regular expressions, one for the file path and
 * one for the line number. The pairs are replaced as a whole by setCustomPatterns. Both methods
 * lock on the instance, so parse never sees a half-built set of pairs. Before any pairs are set,
 * every line gives null.
 */
package jetbrains.teamcity.core.test;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.teamcity.core.Debug;

import org.eclipse.core.runtime.Assert;

class CustomParser implements ITraceElementParser {

  /**
   * Keyed by compiled Pattern, which uses identity equality, so two pairs with the same text are
   * both kept. Iteration order is unspecified, so when several pairs match one line, which one
   * wins is not fixed.
   */
  private HashMap<Pattern, Pattern> myPatternsMap;

  public IStackTraceElement parse(String line) {
    synchronized (this) {
      if (myPatternsMap != null) {
        for (Map.Entry<Pattern, Pattern> patterns : myPatternsMap.entrySet()) {
          Pattern filePattern = patterns.getKey();
          Pattern linePattern = patterns.getValue();
          try {
            Matcher fileMatcher = filePattern.matcher(line);
            // Both expressions must match the whole line, and each must capture its value in group
            // 1.
            if (!fileMatcher.matches())
              continue;
            Matcher lineMatcher = linePattern.matcher(line);
            if (!lineMatcher.matches())
              continue;
            String filePath = fileMatcher.group(1);
            Integer lineNumber = new Integer(lineMatcher.group(1));
            return new StackTraceElement(IStackTraceElement.Type.CUSTOM, line, null, filePath, lineNumber);
          } catch (Exception e) {
            // A missing group or a non-numeric line value is logged here, and the next pair is
            // tried.
            Debug.getInstance().log("jetbrains.teamcity.core/debug/parser", e);
          }
        }
      }
      return null;
    }
  }

  void setCustomPatterns(Collection<ICustomPattern> customPatterns) {
    Assert.isNotNull(customPatterns);
    synchronized (this) {
      myPatternsMap = new HashMap<Pattern, Pattern>();
      for (ICustomPattern pattern : customPatterns) {
        String filePatternStr = pattern.getFilePathPattern();
        String linePatternStr = pattern.getLineNumberPattern();
        // An invalid expression throws PatternSyntaxException out of this method.
        Pattern filePattern = Pattern.compile(filePatternStr);
        Pattern linePattern = Pattern.compile(linePatternStr);
        myPatternsMap.put(filePattern, linePattern);
      }
    }
  }
}
