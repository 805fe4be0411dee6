/*
 * Gives the chat client the Android app's package name through the AbsContext interface.
 */
package com.taldelor.absl;

import android.content.Context;

public class AndroidContext implements AbsContext {
	private final Context context;

	public AndroidContext(Context context) {
		this.context = context;
	}

	@Override
	public String getPackageName() {
		return context.getPackageName();
	}
}
