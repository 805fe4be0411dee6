package com.taldelor.net.core.event;

import com.taldelor.net.Packet;

/** The end of a login: the server's status, or 304 when the server could not be reached. */
public final class LoginResponse extends Packet {
	/**
	 * 304 is the same code the HTTP tasks report when a call fails.
	 */
	private final int code;

	public LoginResponse(int code) {
		// Type 0, like the other core events.
		super(0);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
