/*
 * Asks for the mic in a room by sending the room id, as type 6.
 */
package com.taldelor.net.packet;

public final class VoiceBeginRequest extends RoomRequest {
	public VoiceBeginRequest() {
		super(6);
	}
}
