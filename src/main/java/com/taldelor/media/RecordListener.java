package com.taldelor.media;

/** Told by VoiceRecorder, on its recording thread, how a recording goes. */
public interface RecordListener {
	/**
	 * Comes with the first data handed over, not at start(). If no data comes, it comes just
	 * before onRecordStopped.
	 */
	void onRecordStarted(VoiceRecorder recorder);

	/** length bytes of encoded frames from offset, lasting duration milliseconds. */
	void onRecordData(VoiceRecorder recorder, byte[] buf, int offset, int length, long duration);

	/** error is null when the recording stopped normally. */
	void onRecordStopped(VoiceRecorder recorder, Exception error);
}
