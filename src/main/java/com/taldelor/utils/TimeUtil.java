/*
 * Gives the wall-clock time, which can jump when the system clock is changed.
 */
package com.taldelor.utils;

public final class TimeUtil {
	/** In milliseconds. */
	public static long getCurrentTime() {
		return System.currentTimeMillis();
	}
}
