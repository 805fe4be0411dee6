/*
 * Callbacks for the playback of a voice stream: its start, its level while it plays, and its end.
 */
package com.taldelor;

public interface TaldelorStreamPlayListener {
	void onPlayStart();

	void onPlaying(float volume);

	void onPlayStop();
}
