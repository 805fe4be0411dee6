/*
 * Runs each HttpRequest on threads of its own, either at once on a cached pool or one after
 * another on a single thread. Each request gets the base address read from the settings.
 */
package com.taldelor.absl;

import com.taldelor.net.TaldelorRequestFuture;
import com.taldelor.net.http.HttpRequest;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** Runs the requests on threads of its own, against the settings' "taldelor_http" address. */
public class AndroidHttpQueue implements AbsHttpQueue {
	private final Executor now = Executors.newCachedThreadPool();
	/**
	 * Has only one thread, so postInqueue requests run in the order they were posted.
	 */
	private final Executor queue = Executors.newSingleThreadExecutor();
	private final String server;

	public AndroidHttpQueue(AbsBundle bundle) {
		// Read once here, so a later change to the setting does not reach this queue.
		server = bundle.getString("taldelor_http");
	}

	@Override
	public TaldelorRequestFuture post(HttpRequest request) {
		return run(now, request);
	}

	@Override
	public TaldelorRequestFuture postInqueue(HttpRequest request) {
		return run(queue, request);
	}

	private TaldelorRequestFuture run(Executor executor, final HttpRequest request) {
		// Wrapping the request lets callers wait with get or cancel it before it starts, and its
		// result is always null.
		TaldelorRequestFuture future = new TaldelorRequestFuture(new Runnable() {
			@Override
			public void run() {
				request.execute(server);
			}
		});
		executor.execute(future);
		return future;
	}
}
