package com.taldelor.bean;

/** A chat room; two rooms are equal when their ids are. */
public class TaldelorRoom implements TaldelorTargetable {
	private final long roomID;

	public TaldelorRoom(long roomID) {
		this.roomID = roomID;
	}

	public long getRoomID() {
		return roomID;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof TaldelorRoom && ((TaldelorRoom) obj).roomID == roomID;
	}

	@Override
	public int hashCode() {
		// Same fold as Long.hashCode: an id of 2^32 + 5 hashes to 1 ^ 5 = 4.
		return (int) (roomID ^ (roomID >>> 32));
	}

	@Override
	public String toString() {
		return "room " + roomID;
	}
}
