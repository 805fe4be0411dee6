package com.tendcloud.tenddata;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the game analytics service: it only logs what it is given (tag "TalkingData").
 */
public class TalkingDataGA {
	public static void init(Context context, String appId, String channelId) {
		Log.i("TalkingData", "init " + appId + " channel " + channelId);
	}

	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static void onEvent(String eventId, Map<String, ?> values) {
		Log.i("TalkingData", "event " + eventId + " " + values);
	}
}
