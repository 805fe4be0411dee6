/*
 * Writes a type-4 room message: the room id, the message type as one ordinal byte, then the
 * payload through writeData.
 */
package com.taldelor.net.packet;

import com.taldelor.net.Packet;
import com.taldelor.net.types.MessageType;

import java.io.DataOutputStream;
import java.io.IOException;

public final class SendRoomMessageRequest extends Packet {
	private long roomId;
	private MessageType type;
	private byte[] data;

	public SendRoomMessageRequest() {
		super(4);
	}

	/**
	 * setContent must run before write, because a null type makes ordinal() throw
	 * NullPointerException.
	 */
	public void setContent(long roomId, MessageType type, byte[] data) {
		this.roomId = roomId;
		this.type = type;
		this.data = data;
	}

	@Override
	public void write(DataOutputStream out) throws IOException {
		out.writeLong(roomId);
		out.writeByte(type.ordinal());
		writeData(out, data);
	}
}
