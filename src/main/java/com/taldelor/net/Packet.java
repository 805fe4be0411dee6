package com.taldelor.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A frame between the client and the chat server (see NetConnection for the layout), with what the
 * client keeps beside it. State: 0 arrived through the connection, 1 handed to it, 5 no
 * connection; other values are failure codes.
 */
public abstract class Packet {
	private final int type;
	/**
	 * 0 until set, the same value as "arrived".
	 */
	private int state;
	private Object tag;
	/**
	 * Null for requests and notices, and for answers whose request was not waiting.
	 */
	private Packet request;
	protected long sessionId;

	/** type: the frame's type code; 0 also for the connection's own events. */
	protected Packet(int type) {
		this.type = type;
	}

	public final int getType() {
		return type;
	}

	public final int getState() {
		return state;
	}

	public final void setState(int state) {
		this.state = state;
	}

	/** The caller's value kept with the packet; getUserData gives it back. */
	public final void setTag(Object tag) {
		this.tag = tag;
	}

	/**
	 * Null if no tag was set.
	 */
	public final Object getUserData() {
		return tag;
	}

	/** For an answer: the request it answers. */
	public final Packet getRequest() {
		return request;
	}

	public final void setRequest(Packet request) {
		this.request = request;
	}

	/** The voice talk the packet belongs to. */
	public final long getSessionId() {
		return sessionId;
	}

	/** Writes the fields that follow the frame's type and sequence (requests). */
	public void write(DataOutputStream out) throws IOException {
	}

	/** Reads the fields that follow the frame's type and sequence (answers and notices). */
	public void read(DataInputStream in) throws IOException {
	}

	protected static byte[] readData(DataInputStream in) throws IOException {
		// The length comes first as a four-byte int. readFully throws EOFException if the stream
		// ends before all the bytes.
		byte[] data = new byte[in.readInt()];
		in.readFully(data);
		return data;
	}

	protected static void writeData(DataOutputStream out, byte[] data) throws IOException {
		// data must not be null; an empty array writes only the length 0.
		out.writeInt(data.length);
		out.write(data);
	}
}
