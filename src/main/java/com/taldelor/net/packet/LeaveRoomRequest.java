/*
 * Asks to leave a room by sending only the room id, as type 2.
 */
package com.taldelor.net.packet;

public final class LeaveRoomRequest extends RoomRequest {
	public LeaveRoomRequest() {
		super(2);
	}
}
