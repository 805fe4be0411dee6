package com.taldelor.net.packet;

import java.io.DataInputStream;
import java.io.IOException;

/** The mic answer; when granted, the session id of the talk. */
public final class VoiceBeginResponse extends StatusResponse {
	public VoiceBeginResponse() {
		super(6);
	}

	@Override
	public void read(DataInputStream in) throws IOException {
		super.read(in);
		// The session id is read whatever the status.
		sessionId = in.readLong();
	}
}
