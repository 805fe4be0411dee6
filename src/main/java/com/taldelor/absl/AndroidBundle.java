/*
 * Reads the settings from the app's manifest meta-data once, in the constructor, and answers each
 * lookup from that Bundle.
 */
package com.taldelor.absl;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.Serializable;

/** The settings are the manifest's meta-data. */
public class AndroidBundle implements AbsBundle {
	private final Bundle metaData;

	public AndroidBundle(Context context) {
		Bundle data = null;
		try {
			data = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// A missing package or absent meta-data leaves an empty Bundle, so lookups return null
		// instead of failing.
		metaData = data != null ? data : new Bundle();
	}

	@Override
	public String getString(String key) {
		// Same as getProperty.
		return getProperty(key);
	}

	@Override
	public String getProperty(String key) {
		// Any value type is turned to text, so an integer or boolean meta-data entry still reads
		// as a string.
		Object value = metaData.get(key);
		return value == null ? null : value.toString();
	}

	@Override
	public Serializable getSerializable(String key) {
		return metaData.getSerializable(key);
	}
}
