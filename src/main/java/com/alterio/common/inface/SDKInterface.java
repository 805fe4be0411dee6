package com.alterio.common.inface;

import android.content.Context;
import android.os.Bundle;

/** What a platform's sign-in and pay bridge does for the game. */
public interface SDKInterface {
	void init();

	void login();

	/**
	 * SDKManager passes the current activity as the context.
	 */
	void pay(int money, Context context);

	void logout();

	void changeAccount();

	void facebookInviter(Bundle data);

	void expandMessage(int code);
}
