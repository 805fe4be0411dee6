/*
 * Writes a type-3 message to one user: the username as UTF, the message type as its ordinal byte,
 * then the length-prefixed payload.
 */
package com.taldelor.net.packet;

import com.taldelor.net.Packet;
import com.taldelor.net.types.MessageType;

import java.io.DataOutputStream;
import java.io.IOException;

/** A message to one user. */
public final class SendShortMessageRequest extends Packet {
	private String username;
	private MessageType type;
	private byte[] data;

	public SendShortMessageRequest() {
		super(3);
	}

	public void setContent(String username, MessageType type, byte[] data) {
		this.username = username;
		this.type = type;
		this.data = data;
	}

	@Override
	public void write(DataOutputStream out) throws IOException {
		// writeUTF throws NullPointerException on a null username, so setContent must be called
		// first with a name.
		out.writeUTF(username);
		out.writeByte(type.ordinal());
		writeData(out, data);
	}
}
