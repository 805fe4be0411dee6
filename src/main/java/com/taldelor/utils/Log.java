/*
 * Writes debug and warning lines under one tag, joining the place and the message with no
 * separator between them.
 */
package com.taldelor.utils;

/** The chat client's log, tag "Taldelor". */
public final class Log {
	private static final String TAG = "Taldelor";

	public static void d(String where, String message) {
		android.util.Log.d(TAG, where + message);
	}

	public static void w(String where, String message) {
		android.util.Log.w(TAG, where + message);
	}
}
