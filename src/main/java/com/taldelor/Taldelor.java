package com.taldelor;

import android.content.Context;

import com.taldelor.absl.AbsBundle;
import com.taldelor.absl.AndroidBundle;
import com.taldelor.absl.AndroidContext;
import com.taldelor.absl.AndroidHandler;
import com.taldelor.absl.AndroidHttpQueue;
import com.taldelor.client.ChatClient;

/** The voice chat's entry: init with the game's activity, then one TaldelorAPI per user. */
public final class Taldelor {
	/**
	 * One instance for the whole process.
	 */
	private static final Taldelor instance = new Taldelor();
	private Context context;

	public static Taldelor getInstance() {
		return instance;
	}

	public void init(Context context) {
		// Must be called before makeTaldelorAPIForUser, which reads this context on every call.
		this.context = context;
	}

	/** The settings (manifest meta-data) give the app key ("taldelor_appkey") and the server. */
	public TaldelorAPI makeTaldelorAPIForUser(String username) {
		// Each call makes a new client; the same name twice gives two clients.
		AbsBundle bundle = new AndroidBundle(context);
		return new ChatClient(new AndroidContext(context), bundle.getString("taldelor_appkey"), username, bundle,
				new AndroidHandler(), new AndroidHttpQueue(bundle));
	}
}
