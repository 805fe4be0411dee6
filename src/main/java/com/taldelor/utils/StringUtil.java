/*
 * Converts between strings and bytes in UTF-8, and treats null as empty in two helpers.
 */
package com.taldelor.utils;

import java.nio.charset.Charset;

/** Text as it travels: UTF-8. */
public final class StringUtil {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static boolean isEmpty(String text) {
		return text == null || text.length() == 0;
	}

	/** null becomes "". */
	public static String escapeNull(String text) {
		return text == null ? "" : text;
	}

	public static byte[] getBytes(String text) {
		// Throws NullPointerException on null text; malformed bytes passed to getString become
		// replacement characters instead of an error.
		return text.getBytes(UTF8);
	}

	public static String getString(byte[] data) {
		return new String(data, UTF8);
	}

	public static String getString(byte[] data, int offset, int length) {
		return new String(data, offset, length, UTF8);
	}
}
