/*
 * Reads the type-2 leave answer, which holds only the id of the room that was left and no status
 * before it.
 */
package com.taldelor.net.packet;

import com.taldelor.net.Packet;

import java.io.DataInputStream;
import java.io.IOException;

public final class LeaveRoomResponse extends Packet {
	private long roomId;

	public LeaveRoomResponse() {
		super(2);
	}

	public long getRoomId() {
		return roomId;
	}

	@Override
	public void read(DataInputStream in) throws IOException {
		roomId = in.readLong();
	}
}
