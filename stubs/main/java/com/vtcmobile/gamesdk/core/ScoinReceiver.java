package com.vtcmobile.gamesdk.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vtcmobile.gamesdk.models.ScoinSession;
import com.vtcmobile.gamesdk.models.ScoinTransResult;

/** Stand-in for the sign-in service's receiver: turns its login and logout broadcasts into calls. */
public abstract class ScoinReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (ScoinGameSDK.LOGIN.equals(intent.getAction())) {
			onLoginSuccess(new ScoinSession(intent.getStringExtra("userId"),
					intent.getStringExtra("userName"), intent.getStringExtra("accessToken")));
		} else if (ScoinGameSDK.LOGOUT.equals(intent.getAction())) {
			onLogoutSuccess();
		}
	}

	public abstract void onLoginSuccess(ScoinSession user);

	public abstract void onLogoutSuccess();

	public abstract void onPaymentSuccess(ScoinTransResult result);
}
