/*
 * Reports whether the stored isWithBaseRes preference is exactly "1"; a missing value or any other
 * string gives false.
 */
package com.alterio.autoupdate;

import com.alterio.util.PreferencesUtil;

public class AppStateSaved {
	/**
	 * 是否使用基础资源包，保存在配置 isWithBaseRes 中（"1" 为是）
	 */
	public static boolean isWithBaseRes() {
		return "1".equals(PreferencesUtil.get("isWithBaseRes"));
	}
}
