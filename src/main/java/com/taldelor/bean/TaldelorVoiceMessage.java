package com.taldelor.bean;

import java.io.ByteArrayOutputStream;

/** A recorded clip: its encoded frames while it is sent, its URL and length once it is uploaded. */
public class TaldelorVoiceMessage extends TaldelorMessage {
	private long duration;
	private String downloadUrl;
	private ByteArrayOutputStream voiceData;

	public TaldelorVoiceMessage(String id, long messageId, TaldelorTargetable target, TaldelorUser sender) {
		super(id, messageId, target, sender);
	}

	/** In milliseconds. */
	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	/**
	 * The stream itself, not a copy; null until set.
	 */
	public ByteArrayOutputStream getVoiceData() {
		return voiceData;
	}

	public void setVoiceData(ByteArrayOutputStream voiceData) {
		this.voiceData = voiceData;
	}
}
