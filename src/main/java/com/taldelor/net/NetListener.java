package com.taldelor.net;

/** What the connection hands its packets to. */
public abstract class NetListener implements ChatSession {
	/** An arrived packet, a connection event, or a request that failed (its state tells how). */
	public abstract void handlePacket(Packet packet);

	/** Called before a request is written; false keeps it back (its state set to the failure). */
	public abstract boolean sendOutgoing(Packet packet);

	/**
	 * Given the long from the login answer, before the login result is handed on.
	 */
	public abstract void setServerTime(long time);
}
