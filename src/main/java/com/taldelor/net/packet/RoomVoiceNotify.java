/*
 * Reads type-24 voice frames: the room id, then the talk's session id into the inherited
 * sessionId, then the frame bytes.
 */
package com.taldelor.net.packet;

import com.taldelor.net.Packet;

import java.io.DataInputStream;
import java.io.IOException;

/** Voice frames of a talk in a room. */
public final class RoomVoiceNotify extends Packet {
	private long roomId;
	private byte[] data;

	public RoomVoiceNotify() {
		super(24);
	}

	public long getRoomId() {
		return roomId;
	}

	public byte[] getData() {
		return data;
	}

	@Override
	public void read(DataInputStream in) throws IOException {
		roomId = in.readLong();
		// The session id ties these frames to the talk that VoiceBeginNotify announced.
		sessionId = in.readLong();
		data = readData(in);
	}
}
