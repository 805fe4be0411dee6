package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Unity engine: the game's activity and the message channel back to the game's
 * objects. A message is only logged (tag "Unity"); nothing else happens.
 */
public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", "UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
	}
}
