package com.taldelor.net.core.event;

import com.taldelor.net.Packet;

/** The connection has ended, for whatever reason. */
public final class DisconnectedEvent extends Packet {
	public DisconnectedEvent() {
		// Type 0, shared by all three core events; this one carries no fields.
		super(0);
	}
}
