/*
 * Saves and reads string settings in a private shared-preferences file named patch_config, opened
 * through AutoUpdate.activity, which must be set first.
 */
package com.alterio.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.alterio.autoupdate.AutoUpdate;

public class PreferencesUtil {

	private static final String CONFIG_NAME = "patch_config";// 配置文件的名称

	/**
	 * 保存配置
	 */
	public static void save(String key, String val) {
		SharedPreferences.Editor editor = getSP().edit();
		editor.putString(key, val);
		// commit writes synchronously, so the value is on disk when save returns.
		editor.commit();
	}

	/**
	 * 获取配置，不存在时返回空字符串
	 */
	public static String get(String key) {
		return getSP().getString(key, "");
	}

	/**
	 * 取得SharedPreferences
	 */
	private static SharedPreferences getSP() {
		return AutoUpdate.activity.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
	}
}
