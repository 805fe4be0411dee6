package com.taldelor.media;

/** Told by StreamPlayer how a stream's playback goes. */
public interface PlaybackControl {
	/**
	 * StreamPlayer calls it before its play thread starts.
	 */
	void start();

	/** The level of the samples just played, 0 to 1. */
	void setVolume(float volume);

	void stop();
}
