/*
 * Gives up the mic in a room by sending the room id, as type 7.
 */
package com.taldelor.net.packet;

public final class VoiceEndRequest extends RoomRequest {
	public VoiceEndRequest() {
		super(7);
	}
}
