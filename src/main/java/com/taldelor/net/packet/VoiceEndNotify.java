/*
 * Reads type 23, the end of a talk: the room id and the ended talk's session id, kept in the
 * inherited sessionId.
 */
package com.taldelor.net.packet;

import com.taldelor.net.Packet;

import java.io.DataInputStream;
import java.io.IOException;

/** A talk in a room ended. */
public final class VoiceEndNotify extends Packet {
	private long roomId;

	public VoiceEndNotify() {
		super(23);
	}

	public long getRoomId() {
		return roomId;
	}

	@Override
	public void read(DataInputStream in) throws IOException {
		roomId = in.readLong();
		sessionId = in.readLong();
	}
}
