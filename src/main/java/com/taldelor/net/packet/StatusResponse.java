package com.taldelor.net.packet;

import com.taldelor.net.Packet;

import java.io.DataInputStream;
import java.io.IOException;

/** An answer that starts with the server's status (0 for done). */
public abstract class StatusResponse extends Packet {
	private int status;

	StatusResponse(int type) {
		super(type);
	}

	public final int getStatus() {
		return status;
	}

	@Override
	public void read(DataInputStream in) throws IOException {
		// Subclasses call this first, as the status precedes their fields.
		status = in.readInt();
	}
}
