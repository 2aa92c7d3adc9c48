/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package com.intellij.openapi.util.text;

import org.jetbrains.annotations.Nullable;

public class StringUtil {
	protected StringUtil() {
	}

	public static boolean isEmpty(@Nullable String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * The first <code>maxLength</code> characters of the text, followed by "..." when the text was cut and
	 * <code>appendEllipsis</code> is set.
	 */
	public static String first(String text, int maxLength, boolean appendEllipsis) {
		if (text == null || text.length() <= maxLength) return text;
		final String head = text.substring(0, Math.max(0, maxLength));
		return appendEllipsis ? head + "..." : head;
	}
}
