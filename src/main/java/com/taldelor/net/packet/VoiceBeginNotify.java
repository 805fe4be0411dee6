/*
 * Reads type 22, sent when a member starts talking in a room.
 */
package com.taldelor.net.packet;

import com.taldelor.net.Packet;

import java.io.DataInputStream;
import java.io.IOException;

/** A member began to talk in a room. */
public final class VoiceBeginNotify extends Packet {
	private long roomId;
	private String talker;

	public VoiceBeginNotify() {
		super(22);
	}

	public long getRoomId() {
		return roomId;
	}

	public String getTalker() {
		return talker;
	}

	@Override
	public void read(DataInputStream in) throws IOException {
		roomId = in.readLong();
		// The wire order is room id, session id, then the talker's name; reading them out of order
		// would misread every later field.
		sessionId = in.readLong();
		talker = in.readUTF();
	}
}
