package com.taldelor.net;

import java.util.concurrent.FutureTask;

/** A request under way: get waits for it, cancel keeps its result from the listeners. */
public class TaldelorRequestFuture extends FutureTask<Object> {
	public TaldelorRequestFuture(Runnable runnable) {
		// No result value: get() returns null after the run, or throws ExecutionException wrapping
		// what the request threw.
		super(runnable, null);
	}
}
