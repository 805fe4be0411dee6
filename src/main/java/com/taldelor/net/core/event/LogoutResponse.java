package com.taldelor.net.core.event;

import com.taldelor.net.Packet;

/** The connection was shut down on the client's request. */
public final class LogoutResponse extends Packet {
	private final int code;

	public LogoutResponse(int code) {
		// Type 0 like the other core events; code is whatever the creator passes.
		super(0);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
