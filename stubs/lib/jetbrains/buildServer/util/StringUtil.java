/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer.util;

import org.jetbrains.annotations.Nullable;

public class StringUtil {
	protected StringUtil() {
	}

	/**
	 * @return true for <code>null</code>, the empty string and a string of white space only
	 */
	public static boolean isEmptyOrSpaces(@Nullable String s) {
		return s == null || s.trim().length() == 0;
	}

	/**
	 * The first <code>maxLength</code> characters of the text, followed by "..." when the text was cut and
	 * <code>appendEllipsis</code> is set.
	 */
	public static String first(@Nullable String text, int maxLength, boolean appendEllipsis) {
		if (text == null || text.length() <= maxLength) return text;
		final String head = text.substring(0, Math.max(0, maxLength));
		return appendEllipsis ? head + "..." : head;
	}

	/**
	 * @return the string without its trailing slashes (<code>/</code> or <code>\</code>)
	 */
	public static String removeTailingSlash(@Nullable String s) {
		if (s == null) return null;
		int end = s.length();
		while (end > 0 && (s.charAt(end - 1) == '/' || s.charAt(end - 1) == '\\')) {
			end--;
		}
		return s.substring(0, end);
	}
}
