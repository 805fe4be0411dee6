/*
 * The type-7 answer to giving up the mic, holding only the status.
 */
package com.taldelor.net.packet;

public final class VoiceEndResponse extends StatusResponse {
	public VoiceEndResponse() {
		super(7);
	}
}
