package com.tendcloud.tenddata;

import android.util.Log;

/** Stand-in for the analytics service's player account: it only logs the account id. */
public class TDGAAccount {
	public static TDGAAccount setAccount(String accountId) {
		Log.i("TalkingData", "account " + accountId);
		return new TDGAAccount();
	}
}
