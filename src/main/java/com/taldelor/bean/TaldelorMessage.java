package com.taldelor.bean;

/**
 * A chat message. id is the local id, messageId the server's id (the current time for a message
 * made here), recordID the server's record of it.
 */
public abstract class TaldelorMessage {
	private final String id;
	private final long messageId;
	private final TaldelorTargetable target;
	private final TaldelorUser sender;
	private long recordID;

	public TaldelorMessage(String id, long messageId, TaldelorTargetable target, TaldelorUser sender) {
		this.id = id;
		this.messageId = messageId;
		this.target = target;
		this.sender = sender;
	}

	/**
	 * A TaldelorUser or a TaldelorRoom, by TaldelorTargetType.getTargetType; anything else is
	 * TALDELOR_OTHER.
	 */
	public TaldelorTargetable getTarget() {
		return target;
	}

	public TaldelorUser getSender() {
		return sender;
	}

	/**
	 * 0 until setRecordID is called.
	 */
	public long getRecordID() {
		return recordID;
	}

	public void setRecordID(long recordID) {
		this.recordID = recordID;
	}
}
