package com.vtcmobile.gamesdk.callback;

/** Stand-in for the sign-in service's answer to a Facebook invite. */
public interface OnInviteFBListener {
	void onSuccess(String requestId, int numberOfInvitedPpl);

	void onError(String message);
}
