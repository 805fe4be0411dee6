/*
 * Writes a type-5 request for a room's members: the room id as a long and the page number as one
 * byte.
 */
package com.taldelor.net.packet;

import com.taldelor.net.Packet;

import java.io.DataOutputStream;
import java.io.IOException;

public final class UserListRequest extends Packet {
	private long roomId;
	private byte page;

	public UserListRequest() {
		super(5);
	}

	/**
	 * If setParams is never called, both fields are written as 0.
	 */
	public void setParams(long roomId, byte page) {
		this.roomId = roomId;
		this.page = page;
	}

	@Override
	public void write(DataOutputStream out) throws IOException {
		out.writeLong(roomId);
		out.writeByte(page);
	}
}
