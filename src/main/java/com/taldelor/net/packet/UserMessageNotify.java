/*
 * Reads a type-21 message sent straight to this user: sender name, message-type byte, record id
 * and payload, with no room id or message id.
 */
package com.taldelor.net.packet;

import com.taldelor.net.Packet;
import com.taldelor.net.types.MessageType;

import java.io.DataInputStream;
import java.io.IOException;

/** A message another user sent to this one. */
public final class UserMessageNotify extends Packet {
	private String sender;
	private MessageType messageType;
	private long recordId;
	private byte[] data;

	public UserMessageNotify() {
		super(21);
	}

	public String getSender() {
		return sender;
	}

	public MessageType getMessageType() {
		return messageType;
	}

	public long getRecordId() {
		return recordId;
	}

	public byte[] getData() {
		return data;
	}

	@Override
	public void read(DataInputStream in) throws IOException {
		sender = in.readUTF();
		// The byte indexes MessageType's ordinals; a value past the last ordinal throws
		// ArrayIndexOutOfBoundsException and the rest is not read.
		messageType = MessageType.values()[in.readByte()];
		recordId = in.readLong();
		data = readData(in);
	}
}
