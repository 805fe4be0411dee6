/*
 * The type-3 answer to a user message, holding only the status.
 */
package com.taldelor.net.packet;

public final class SendUserMessageResponse extends StatusResponse {
	public SendUserMessageResponse() {
		super(3);
	}
}
