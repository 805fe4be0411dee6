package com.taldelor.absl;

/** Where listener callbacks run. */
public interface AbsHandler {
	/**
	 * AndroidHandler runs it later on the main thread, in posting order.
	 */
	void postAbs(Runnable runnable);
}
