package com.taldelor.client;

/** Talk state from the session: the mic answer to a voice begin, and a talk's end (504: ended by the server). */
interface ChatCallback {
	void onStartTalk(String appKey, String username, int code);

	void onStopTalk(int code);
}
