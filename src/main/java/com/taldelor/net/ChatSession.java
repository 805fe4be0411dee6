package com.taldelor.net;

/** The client's side of the chat server: its connection, the packets sent on it, the server time. */
public interface ChatSession {
	void connect();

	void pause();

	void close();

	boolean isConnected();

	long getServerTime();

	void sendPacket(Packet packet);
}
