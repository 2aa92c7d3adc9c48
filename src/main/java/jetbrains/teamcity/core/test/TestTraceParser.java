/*
 * Turns a test's stack trace text into a list of stack trace elements, and keeps user-defined
 * custom patterns in the plugin preferences. One shared instance, made on the first getInstance
 * call, loads the stored patterns and hands them to the shared custom parser. setCustomPatterns
 * replaces them, passes them to the same parser and writes them back. parse splits the trace into
 * trimmed lines, picks a parser for each line by substrings it contains, and turns any line that
 * no parser reads into an unparsable element, so no non-blank line is dropped.
 */
package jetbrains.teamcity.core.test;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.TreeSet;

import jetbrains.buildServer.tests.TestInfo;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.core.Debug;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.Preferences;

public class TestTraceParser {

	/**
	 * Stored keys take the form prefix + ".name.", ".file." or ".line." + index, for example
	 * "jetbrains.teamcity.core.test.custom.pattern.file.2".
	 */
	private static final String CUSTOM_PATTERN_PREFERENCE_PREFIX = "jetbrains.teamcity.core.test.custom.pattern";
	private static final String CUSTOM_PATTERN_PREFERENCE_NAME = CUSTOM_PATTERN_PREFERENCE_PREFIX + ".name.";
	private static final String CUSTOM_PATTERN_PREFERENCE_FILE = CUSTOM_PATTERN_PREFERENCE_PREFIX + ".file.";
	private static final String CUSTOM_PATTERN_PREFERENCE_LINE = CUSTOM_PATTERN_PREFERENCE_PREFIX + ".line.";
	/**
	 * Created lazily and guarded by the synchronized getInstance, so all callers share one pattern
	 * list.
	 */
	private static TestTraceParser ourInstance;

	private static final JUnitParser JUNIT_PARSER = new JUnitParser();
	private static final CUnitParser CUNIT_PARSER = new CUnitParser();

	/**
	 * The custom parser is static, so it holds whatever pattern list the constructor or
	 * setCustomPatterns gave it last.
	 */
	private static final CustomParser CUSTOM_PARSER = new CustomParser();
	private Collection<ICustomPattern> myCustomPatterns = Collections.emptyList();

	public static synchronized TestTraceParser getInstance() {
		if (ourInstance == null)
			ourInstance = new TestTraceParser();
		return ourInstance;
	}

	private TestTraceParser() {
		myCustomPatterns = loadPatterns();
		CUSTOM_PARSER.setCustomPatterns(myCustomPatterns);

	}

	/**
	 * Takes the text after the last dot of every key that starts with the prefix as an index, so
	 * "...name.3" and "...line.3" both give 3. The TreeSet removes duplicates and sorts the
	 * indexes, so callers visit each pattern once and in ascending order. A key whose last segment
	 * is not a number is logged and skipped.
	 */
	private Collection<Integer> getPatternId() {
		TreeSet<Integer> loadedIndex = new TreeSet<Integer>();
		Preferences pluginPreferences = Activator.getDefault().getPluginPreferences();
		String[] allProperties = pluginPreferences.propertyNames();
		for (String propName : allProperties) {
			if (propName.startsWith(CUSTOM_PATTERN_PREFERENCE_PREFIX)) {
				String numberSegment = propName.substring(propName.lastIndexOf(".") + 1, propName.length());
				if (numberSegment != null) {
					try {
						Integer index = new Integer(numberSegment);
						loadedIndex.add(index);
					} catch (NumberFormatException e) {
						Debug.getInstance().log("jetbrains.teamcity.core/debug/parser", e);
					}
				}
			}
		}
		return loadedIndex;
	}

	/**
	 * Builds one holder per stored index from the name, file and line values saved under that
	 * index.
	 */
	private Collection<ICustomPattern> loadPatterns() {
		ArrayList<ICustomPattern> result = new ArrayList<ICustomPattern>();
		Preferences pluginPreferences = Activator.getDefault().getPluginPreferences();
		for (Integer index : getPatternId()) {
			String name = pluginPreferences.getString(CUSTOM_PATTERN_PREFERENCE_NAME + index);
			String file = pluginPreferences.getString(CUSTOM_PATTERN_PREFERENCE_FILE + index);
			String line = pluginPreferences.getString(CUSTOM_PATTERN_PREFERENCE_LINE + index);
			CustomPatternHolder pattern = new CustomPatternHolder(name, file, line);
			result.add(pattern);
		}

		return result;
	}

	/**
	 * Blanks all three values for every stored index and saves, so slots left over from a longer
	 * earlier list no longer hold old text.
	 */
	private void discardPatterns() {
		Preferences pluginPreferences = Activator.getDefault().getPluginPreferences();
		for (Integer index : getPatternId()) {
			pluginPreferences.setValue(CUSTOM_PATTERN_PREFERENCE_NAME + index, "");
			pluginPreferences.setValue(CUSTOM_PATTERN_PREFERENCE_FILE + index, "");
			pluginPreferences.setValue(CUSTOM_PATTERN_PREFERENCE_LINE + index, "");
		}
		Activator.getDefault().savePluginPreferences();
	}

	/**
	 * Clears the old slots first, then writes myCustomPatterns under indexes 0, 1, 2 and so on in
	 * iteration order, and saves the preferences.
	 */
	private void savePatterns(Collection<ICustomPattern> patterns) {
		discardPatterns();
		Preferences pluginPreferences = Activator.getDefault().getPluginPreferences();
		int index = 0;
		for (ICustomPattern pattern : myCustomPatterns) {
			pluginPreferences.setValue(CUSTOM_PATTERN_PREFERENCE_NAME + index, pattern.getName());
			pluginPreferences.setValue(CUSTOM_PATTERN_PREFERENCE_FILE + index, pattern.getFilePathPattern());
			pluginPreferences.setValue(CUSTOM_PATTERN_PREFERENCE_LINE + index, pattern.getLineNumberPattern());
			index++;
		}

		Activator.getDefault().savePluginPreferences();
	}

	/**
	 * Parses the stack trace.
	 * 
	 * @param info
	 * @return collection of stack trace elements
	 */
	public Collection<IStackTraceElement> parse(TestInfo info) {
		Assert.isNotNull(info);

		// Elements are added in the same order as the trace lines.
		ArrayList<IStackTraceElement> result = new ArrayList<IStackTraceElement>();
		Collection<String> lines = split(info.getStacktrace());

		for (String line : lines) {
			// getParser returns null only for a null line, and split never yields one, so each
			// line adds exactly one element.
			ITraceElementParser parser = getParser(line);

			if (parser != null) {
				IStackTraceElement element = parser.parse(line);
				// A line that a built-in parser rejects gets a second try with the custom
				// patterns. When the custom parser was chosen first, its failure is final.
				if (element == null && parser != CUSTOM_PARSER) element = CUSTOM_PARSER.parse(line); // a line no built-in parser reads

				if (element != null) {
					result.add(element);
				} else {
					// The raw line is kept so it can still be shown, with type UNKNOWN.
					result.add(new UnparsableStackTraceElement(line));
				}
			}
		}

		return result;
	}

	/**
	 * @return a copy of the custom patterns
	 */
	public Collection<ICustomPattern> getCustomPatterns() {
		// Returns a copy, so callers cannot change the list that the parser and preferences use.
		return new ArrayList<ICustomPattern>(myCustomPatterns);
	}

	/**
	 * @param customPatterns
	 *            the customPatterns to set
	 */
	public void setCustomPatterns(Collection<ICustomPattern> customPatterns) {
		if (customPatterns != null) {
			// Copied, so later changes to the caller's collection do not reach the parser.
			myCustomPatterns = new ArrayList<ICustomPattern>(customPatterns);
		} else {
			myCustomPatterns.clear();
		}

		// The parser and the preferences both receive the same new list.
		CUSTOM_PARSER.setCustomPatterns(myCustomPatterns);
		savePatterns(myCustomPatterns);
	}

	/**
	 * Checks the lower-cased line in order. A line containing ".java" or "junit.framework" goes to
	 * the JUnit parser, and one containing ".c" goes to the CUnit parser. Any other line goes to
	 * the custom parser. For example, "at a.T.m(T.java:10)" selects JUnit and "test.c:42: failed"
	 * selects CUnit.
	 */
	private ITraceElementParser getParser(String line) {
		if (line != null) {
			String lowerCaseLine = line.toLowerCase();

			if (lowerCaseLine.contains(".java") || lowerCaseLine.contains("junit.framework")) {
				return JUNIT_PARSER;
			} else if (lowerCaseLine.contains(".c")) {
				return CUNIT_PARSER;
			} else if (lowerCaseLine.contains(".cpp")) {
				return CUNIT_PARSER;
			}

			return CUSTOM_PARSER;
		}

		return null;
	}

	/**
	 * StringTokenizer treats each CR and each LF as a separate delimiter and never returns empty
	 * tokens, so "\r\n" pairs and blank lines add nothing. Trimming then drops lines that hold
	 * only whitespace. A null trace gives an empty list.
	 */
	private Collection<String> split(String trace) {
		if (trace != null) {
			LinkedList<String> lines = new LinkedList<String>();
			StringTokenizer tokens = new StringTokenizer(trace, "\r\n");

			while (tokens.hasMoreTokens()) {
				String line = tokens.nextToken().trim();
				if (line.length() > 0) {
					lines.add(line);
				}
			}

			return lines;
		}

		return Collections.emptyList();
	}

	/**
	 * Carries only the raw line. Class name, file name and line number are null, so consumers must
	 * check for null before using them.
	 */
	static class UnparsableStackTraceElement implements IStackTraceElement {
		private final String myLine;

		UnparsableStackTraceElement(String line) {
			myLine = line;
		}

		public String getClassName() {
			return null;
		}

		public String getFileName() {
			return null;
		}

		public String getLine() {
			return myLine;
		}

		public Integer getLineNumber() {
			return null;
		}

		public Type getType() {
			return IStackTraceElement.Type.UNKNOWN;
		}
	}

	/**
	 * Immutable value holding one stored pattern exactly as read from the preferences: a name, a
	 * file path pattern and a line number pattern.
	 */
	private class CustomPatternHolder implements ICustomPattern {
		private final String myFilePathPattern;
		private final String myLineNumberPattern;
		private final String myName;

		/**
		 * @param name
		 * @param filePathPattern
		 * @param lineNumberPattern
		 */
		public CustomPatternHolder(String name, String filePathPattern, String lineNumberPattern) {
			super();
			myFilePathPattern = filePathPattern;
			myLineNumberPattern = lineNumberPattern;
			myName = name;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * jetbrains.teamcity.core.test.ICustomPattern#getFilePathPattern()
		 */
		public String getFilePathPattern() {
			return myFilePathPattern;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * jetbrains.teamcity.core.test.ICustomPattern#getLineNumberPattern()
		 */
		public String getLineNumberPattern() {
			return myLineNumberPattern;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see jetbrains.teamcity.core.test.ICustomPattern#getName()
		 */
		public String getName() {
			return myName;
		}

	}
}
