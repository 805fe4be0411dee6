package com.alterio.common.inface;

import android.os.Bundle;

import com.alterio.sdk.SDKInterfaceImpl;
import com.alterio.util.ConstantUtil;
import com.unity3d.player.UnityPlayer;

/** The entry Unity calls: passes the game's calls on to the one SDKInterfaceImpl. */
public class SDKManager {
	/** The pay call's payment string; the order id starts with it. */
	public static String paymentString;
	/**
	 * The single bridge, made when the class loads.
	 */
	private static final SDKInterface sdk = new SDKInterfaceImpl();

	public static void init() {
		// Settings are loaded before the bridge inits; UnityPlayer.currentActivity must already be
		// set.
		ConstantUtil.init(UnityPlayer.currentActivity);
		sdk.init();
	}

	public static void login() {
		sdk.login();
	}

	public static void pay(int money, String paymentString) {
		// Stored before the call, so the bridge can read it while it pays.
		SDKManager.paymentString = paymentString;
		sdk.pay(money, UnityPlayer.currentActivity);
	}

	public static void changeAccount() {
		sdk.changeAccount();
	}

	public static void facebookInviter(Bundle data) {
		sdk.facebookInviter(data);
	}

	public static void expandMessage(int code) {
		sdk.expandMessage(code);
	}
}
