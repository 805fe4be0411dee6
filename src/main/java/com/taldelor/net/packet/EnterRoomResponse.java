/*
 * Reads the type-1 enter answer: the status first, then the room id and the id of the room's last
 * message, each a long.
 */
package com.taldelor.net.packet;

import java.io.DataInputStream;
import java.io.IOException;

public final class EnterRoomResponse extends StatusResponse {
	private long roomId;
	private long lastMessageId;

	public EnterRoomResponse() {
		super(1);
	}

	public long getRoomId() {
		return roomId;
	}

	public long getLastMessageId() {
		return lastMessageId;
	}

	@Override
	public void read(DataInputStream in) throws IOException {
		super.read(in);
		// These two longs must follow the status in this order.
		roomId = in.readLong();
		lastMessageId = in.readLong();
	}
}
