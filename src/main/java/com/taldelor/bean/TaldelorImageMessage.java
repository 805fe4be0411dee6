/*
 * Holds an image message's payloads beside the fields it takes from TaldelorMessage. All three are
 * set after construction and stay null until then.
 */
package com.taldelor.bean;

/** A picture: the whole image is uploaded, the thumbnail travels in the message. */
public class TaldelorImageMessage extends TaldelorMessage {
	/**
	 * The setters keep the arrays they are given without copying them, so later changes by the
	 * caller show through.
	 */
	private byte[] imageData;
	private byte[] thumbnailData;
	private String downloadUrl;

	public TaldelorImageMessage(String id, long messageId, TaldelorTargetable target, TaldelorUser sender) {
		super(id, messageId, target, sender);
	}

	public byte[] getImageData() {
		return imageData;
	}

	public void setImageData(byte[] imageData) {
		this.imageData = imageData;
	}

	public byte[] getThumbnailData() {
		return thumbnailData;
	}

	public void setThumbnailData(byte[] thumbnailData) {
		this.thumbnailData = thumbnailData;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}
}
