package com.valbevan.fusionreactor.toolkit;

/**
 * Stand-in for the host's API: text helpers.
 */
public final class StringUtils {
	private StringUtils() {
	}

	/**
	 * Wraps the text in double quotes, escaping each quote or backslash inside with a backslash.
	 */
	public static String toQuotedString(String text) {
		return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
	}
}
