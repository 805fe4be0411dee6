/*
 * Reads a type-25 server notice: one entity-type byte, then an int count and that many UTF
 * usernames, then an int count and that many long values.
 */
package com.taldelor.net.packet;

import com.taldelor.net.Packet;
import com.taldelor.net.types.EntityType;

import java.io.DataInputStream;
import java.io.IOException;

/** A server notice about users; for a gag the values are (0 gagged, room id or 0, duration). */
public final class GagNotify extends Packet {
	private EntityType entityType;
	private String[] usernames;
	private long[] values;

	public GagNotify() {
		super(25);
	}

	public EntityType getEntityType() {
		return entityType;
	}

	public String[] getUsernames() {
		return usernames;
	}

	public long[] getValues() {
		return values;
	}

	@Override
	public void read(DataInputStream in) throws IOException {
		// The byte indexes EntityType's ordinals, so any value outside 0 to 2 throws
		// ArrayIndexOutOfBoundsException before anything else is read.
		entityType = EntityType.values()[in.readByte()];
		usernames = new String[in.readInt()];
		for (int i = 0; i < usernames.length; i++) {
			usernames[i] = in.readUTF();
		}
		// A count of zero leaves an empty array, not null.
		values = new long[in.readInt()];
		for (int i = 0; i < values.length; i++) {
			values[i] = in.readLong();
		}
	}
}
