/*
 * Static helpers for a Unity-hosted Android app: network and Wi-Fi checks, version name, date
 * formatting, toasts, emptiness tests, permission checks and the device phone number. Several
 * helpers take their context from AutoUpdate.activity, so that field must be set before they are
 * called. The network checks take a context argument instead and return false for null.
 */
package com.alterio.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.alterio.autoupdate.AutoUpdate;
import com.unity3d.player.UnityPlayer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CommonUtils {
	/**
	 * 是否网络连接
	 * 
	 */
	public static boolean connectedToNetwork(Context mContext) {
		if (mContext != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				// No active network gives false; otherwise the answer is whether the active
				// network is available.
				return mNetworkInfo.isAvailable();
			}
		}
		return false;
	}

	/**
	 * Wifi是否已连接
	 * 
	 */
	public static boolean isWifiConnected(Context context) {
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Looks up the Wi-Fi network info directly, so the result ignores whichever network is
			// currently active.
			NetworkInfo mWiFiNetworkInfo = mConnectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (mWiFiNetworkInfo != null) {
				return mWiFiNetworkInfo.isAvailable();
			}
		}
		return false;
	}

	/**
	 * 获取应用版本名
	 * @return String
	 */
	public static String getVersionName() {
		// Stays empty when the package lookup fails, so callers get "" instead of an exception.
		String versionName = "";
		PackageManager packageManager = AutoUpdate.activity.getPackageManager();
		try {
			PackageInfo packInfo = packageManager.getPackageInfo(AutoUpdate.activity.getPackageName(), 0);
			versionName = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * 格式化日期
	 * @param date
	 * @return String
	 */
	public static String formate(Date date) {
		if (date == null) {
			return "";
		} else {
			// The pattern gives 16 characters: four-digit year, month and day joined by dashes, a
			// space, then hours and minutes joined by a colon.
			SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.getDefault());
			return sdf.format(date);
		}
	}

	/**
	 * 显示短时提示
	 * @param text void
	 */
	public static void toast(String text) {
		Toast.makeText(AutoUpdate.activity, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 显示短时提示
	 * @param resourceId void
	 */
	public static void toast(int resourceId) {
		toast(Strings.getString(resourceId));
	}

	/**
	 * 是否为空
	 * @param object
	 * @return boolean
	 */
	@SuppressWarnings("rawtypes")
	public static boolean isEmpty(Object object) {
		if (object == null)
			return true;
		// Only String and List are checked for contents; any other non-null object, even an empty
		// Map or array, counts as not empty.
		if (object instanceof String) {
			if ("".equals(object)) {
				return true;
			}
		} else if (object instanceof List) {
			if (((List) object).size() == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 是否非空
	 * 
	 * @param object
	 * @return boolean
	 */
	public static boolean isNotEmpty(Object object) {
		return !isEmpty(object);
	}

	/**
	 * <剔除空格> <功能详细描述>
	 * 
	 * @param str
	 * @return str
	 */
	public static String trimString(String str) {
		String temp = str;
		// Null and "" come back unchanged; "  a " becomes "a".
		if (isNotEmpty(str)) {
			temp = str.trim();
		}
		return temp;
	}

	/**
	 * 检查一个权限是否分配给了当前程序
	 * 
	 * @param PERMISSION_NAME
	 *            权限的名称
	 * @return true或者false
	 */
	public static boolean checkPermission(String PERMISSION_NAME) {
		PackageManager pm = AutoUpdate.activity.getPackageManager();
		// Resolves this process's uid to its package name and asks the package manager whether
		// that package holds the permission.
		return pm.checkPermission(PERMISSION_NAME, pm.getNameForUid(android.os.Process.myUid())) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * 获取玩家手机号
	 * 
	 * @return 如果获取不到玩家手机号，那么返回空
	 */
	public static String getPlayerPhoneNumber() {

		TelephonyManager tm = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
		// May be null or empty when the SIM does not expose a number.
		String phoneId = tm.getLine1Number();
		return phoneId;
	}
}
