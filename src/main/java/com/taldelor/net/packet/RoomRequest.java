package com.taldelor.net.packet;

import com.taldelor.net.Packet;

import java.io.DataOutputStream;
import java.io.IOException;

/** A request about one room: enter, leave, voice begin, voice end. */
public abstract class RoomRequest extends Packet {
	/**
	 * Stays 0 when setRoomId is never called.
	 */
	private long roomId;

	RoomRequest(int type) {
		super(type);
	}

	public final void setRoomId(long roomId) {
		this.roomId = roomId;
	}

	@Override
	public void write(DataOutputStream out) throws IOException {
		// The body is just the 8-byte room id for all four requests.
		out.writeLong(roomId);
	}
}
