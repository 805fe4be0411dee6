/*
 * Reads the type-5 member list: the status, then an int count and that many UTF usernames.
 */
package com.taldelor.net.packet;

import java.io.DataInputStream;
import java.io.IOException;

public final class UserListResponse extends StatusResponse {
	private String[] usernames;

	public UserListResponse() {
		super(5);
	}

	public String[] getUsernames() {
		return usernames;
	}

	@Override
	public void read(DataInputStream in) throws IOException {
		super.read(in);
		// A count of zero gives an empty array, not null.
		usernames = new String[in.readInt()];
		for (int i = 0; i < usernames.length; i++) {
			usernames[i] = in.readUTF();
		}
	}
}
