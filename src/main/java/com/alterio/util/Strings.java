/*
 * Formats byte counts as B, KB or MB, switching at 1024 and 1048576, with two decimals in US
 * format; 5242880 gives "5.00MB". getString reads through AutoUpdate.activity, so AutoUpdate.start
 * must have set it.
 */
package com.alterio.util;

import com.alterio.autoupdate.AutoUpdate;

import java.util.Locale;

public class Strings {
	/**
	 * 带单位的文件大小，如 1536 为 "1.50KB"
	 */
	public static String getUnitFileSize(long size) {
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024 * 1024) {
			return String.format(Locale.US, "%.2fKB", size / 1024.0);
		}
		return String.format(Locale.US, "%.2fMB", size / (1024.0 * 1024.0));
	}

	public static String getString(int resId) {
		return AutoUpdate.activity.getString(resId);
	}
}
