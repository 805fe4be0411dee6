/*
 * The type-4 answer to a room message, holding only the status.
 */
package com.taldelor.net.packet;

public final class SendRoomMessageResponse extends StatusResponse {
	public SendRoomMessageResponse() {
		super(4);
	}
}
