package com.vtcmobile.gamesdk.callback;

/** Stand-in for the sign-in service's answer to a Facebook feed post. */
public interface OnPublishFBFeedListener {
	void onSuccess(String postId);

	void onError(String message);
}
