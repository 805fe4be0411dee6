package com.taldelor.absl;

import android.os.Handler;
import android.os.Looper;

/** Callbacks run on the main thread. */
public class AndroidHandler implements AbsHandler {
	/**
	 * Bound to the main looper when built, so it can be built on any thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	@Override
	public void postAbs(Runnable runnable) {
		handler.post(runnable);
	}
}
