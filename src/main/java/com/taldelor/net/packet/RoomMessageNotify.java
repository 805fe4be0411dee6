/*
 * Reads a type-20 room message in a fixed order: room id, sender name, a message-type byte, the
 * message id and the record id, then the length-prefixed payload through readData.
 */
package com.taldelor.net.packet;

import com.taldelor.net.Packet;
import com.taldelor.net.types.MessageType;

import java.io.DataInputStream;
import java.io.IOException;

/** A message another member sent to a room. */
public final class RoomMessageNotify extends Packet {
	private long roomId;
	private String sender;
	private MessageType messageType;
	private long messageId;
	private long recordId;
	private byte[] data;

	public RoomMessageNotify() {
		super(20);
	}

	public long getRoomId() {
		return roomId;
	}

	public String getSender() {
		return sender;
	}

	public MessageType getMessageType() {
		return messageType;
	}

	public long getMessageId() {
		return messageId;
	}

	public long getRecordId() {
		return recordId;
	}

	public byte[] getData() {
		return data;
	}

	@Override
	public void read(DataInputStream in) throws IOException {
		roomId = in.readLong();
		sender = in.readUTF();
		// The byte indexes MessageType's ordinals, so the server must use the same enum order; a
		// byte past the last value throws ArrayIndexOutOfBoundsException.
		messageType = MessageType.values()[in.readByte()];
		messageId = in.readLong();
		recordId = in.readLong();
		data = readData(in);
	}
}
