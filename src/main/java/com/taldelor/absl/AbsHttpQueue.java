package com.taldelor.absl;

import com.taldelor.net.TaldelorRequestFuture;
import com.taldelor.net.http.HttpRequest;

/** Runs the HTTP requests: post at once, postInqueue one after another. */
public interface AbsHttpQueue {
	/**
	 * get() on the returned future waits until the request has run.
	 */
	TaldelorRequestFuture post(HttpRequest request);

	TaldelorRequestFuture postInqueue(HttpRequest request);
}
