/*
 * Looks up resource IDs by name in the context's own package through Resources.getIdentifier. Each
 * public method fixes the resource type, and a name with no match gives 0.
 */
package com.alterio.autoupdate;

import android.content.Context;

/**
 * 按名字取资源 id（在 context 的包中查找）
 */
public class ResourceUtil {
	public static int getId(Context context, String name) {
		return getIdentifier(context, name, "id");
	}

	public static int getLayoutId(Context context, String name) {
		return getIdentifier(context, name, "layout");
	}

	public static int getStyleId(Context context, String name) {
		return getIdentifier(context, name, "style");
	}

	public static int getStringId(Context context, String name) {
		return getIdentifier(context, name, "string");
	}

	private static int getIdentifier(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
