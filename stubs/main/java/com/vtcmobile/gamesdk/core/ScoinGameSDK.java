package com.vtcmobile.gamesdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.vtcmobile.gamesdk.callback.OnInviteFBListener;
import com.vtcmobile.gamesdk.callback.OnPublishFBFeedListener;
import com.vtcmobile.gamesdk.models.ScoinSession;

/**
 * Stand-in for the sign-in and pay service. It logs each call (tag "Scoin"), signs in a stand-in
 * user and broadcasts login and logout through LocalBroadcastManager; a payment stays UNPAID.
 */
public class ScoinGameSDK {
	static final String LOGIN = "com.scoin.login.success";
	static final String LOGOUT = "com.scoin.logout.success";
	/** How many people an invite reports as invited; the example or a test sets it. */
	public static int invitedPeople = 0;
	private static final ScoinGameSDK instance = new ScoinGameSDK();
	private Context context;

	public static ScoinGameSDK getInstance() {
		return instance;
	}

	public ScoinGameSDK init(Context context, boolean sandbox, String apiKey, String sandboxApiKey) {
		this.context = context;
		log("init " + apiKey + " " + sandboxApiKey);
		return this;
	}

	public void setAutoLogin(boolean autoLogin) {
		log("autoLogin " + autoLogin);
	}

	public void trackFBInstall(Context context) {
	}

	public void trackAppFlyerInstall(Context context) {
	}

	public void manualLogin() {
		Intent login = new Intent(LOGIN).putExtra("userId", "10001")
				.putExtra("userName", "stand-in").putExtra("accessToken", "stand-in-token");
		LocalBroadcastManager.getInstance(context).sendBroadcast(login);
	}

	public void makePayment(String orderId) {
		log("makePayment " + orderId + " UNPAID");
	}

	public void logout(boolean confirm) {
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(LOGOUT));
	}

	public void InviteFacebook(Activity activity, OnInviteFBListener listener) {
		listener.onSuccess("invite-1", invitedPeople);
	}

	public void showUserInfo() {
		log("showUserInfo");
	}

	public void publishFacebookFeed(String name, String caption, String picture, String link,
			Context context, OnPublishFBFeedListener listener) {
		log("publishFacebookFeed " + name);
		listener.onSuccess("post-1");
	}

	public void showWelcomMessage(ScoinSession user, Activity activity) {
		log("welcome " + user.userName);
	}

	private static void log(String what) {
		Log.i("Scoin", what);
	}
}
