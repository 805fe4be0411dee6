/*
 * Asks to enter a room by sending only the room id, as type 1.
 */
package com.taldelor.net.packet;

public final class EnterRoomRequest extends RoomRequest {
	public EnterRoomRequest() {
		super(1);
	}
}
