/*
 * Loads app settings from two properties files in the assets folder, chosen by the platform_code
 * meta-data entry in the manifest, and serves typed lookups over them. init must run once before
 * any getter, since both property sets stay null until then. Lookups check the platform settings
 * file first and fall back to the common file, so a key present in both takes the platform value.
 */
package com.alterio.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

public class ConstantUtil {
	private static String platform_code = "platform_code";
	private static Bundle metaInfo = null;
	private static Properties props = null;
	private static Properties commonProps = null;

	public static void init(Context context) {
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			metaInfo = appInfo.metaData;

			props = new Properties();
			commonProps = new Properties();
			// With platform_code set to abc, for example, the files read are
			// abc_settingInfo.properties and abc_common.properties; if the second file fails, the
			// first stays loaded.
			try (InputStream in = context.getAssets().open((metaInfo.getString(platform_code) + "_settingInfo.properties"))) {
				props.load(in);
			}
			try (InputStream in = context.getAssets().open((metaInfo.getString(platform_code) + "_common.properties"))) {
				commonProps.load(in);
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("Unity", "androidManifest.xml读取失败");
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			// metaInfo would be null here if the failure came before the meta-data was read, so
			// this log line can throw.
			Log.e("Unity", (metaInfo.getString(platform_code) + "的properties文件未找到"));
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("Unity", (metaInfo.getString(platform_code) + "的properties文件读取失败"));
			e.printStackTrace();
		}
	}

	public static String getStringValue(String key) {
		return getValue(key);
	}

	public static String getStringValue(String key, String... params) {
		return getValue(key, params);
	}

	public static int getIntValue(String key) {
		// A missing key gives null, which Integer.parseInt rejects with NumberFormatException; the
		// float and double getters throw NullPointerException instead.
		return Integer.parseInt(getValue(key));
	}

	public static int getIntValue(String key, String... params) {
		return Integer.parseInt(getValue(key, params));
	}

	public static float getFloatValue(String key) {
		return Float.parseFloat(getValue(key));
	}

	public static float getFloatValue(String key, String... params) {
		return Float.parseFloat(getValue(key, params));
	}

	public static double getDoubleValue(String key) {
		return Double.parseDouble(getValue(key));
	}

	public static double getDoubleValue(String key, String... params) {
		return Double.parseDouble(getValue(key, params));
	}

	private static String getValue(String key) {
		String val = null;
		if (props.containsKey(key)) {
			val = props.getProperty(key);
			try {
				// Properties.load reads bytes as ISO 8859-1, so turning the value back into those
				// bytes and decoding them as UTF-8 restores non-Latin text stored in UTF-8.
				val = new String(val.getBytes("ISO8859_1"), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				Log.e("Unity", "key->" + key + "----val->" + val + "转码失败");
				e.printStackTrace();
			}
		} else if (commonProps.containsKey(key)) {
			val = commonProps.getProperty(key);
			try {
				val = new String(val.getBytes("ISO8859_1"), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				Log.e("Unity", "key->" + key + "----val->" + val + "转码失败");
				e.printStackTrace();
			}
		} else {
			Log.e("Unity", "不含有key->" + key);
		}
		// Null when neither file has the key; the error log names the missing key.
		return val;
	}

	private static String getValue(String key, String... params) {
		// The stored value is a format pattern: "Level %s" with params "3" gives "Level 3"; a
		// missing key makes String.format throw.
		return String.format(getValue(key), (Object[]) params);
	}
}
