package com.taldelor.net.packet;

import com.taldelor.net.Packet;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/** A piece of a live talk; the server answers none. */
public final class SendVoiceRequest extends Packet {
	private long roomId;
	private int duration;
	private byte[] data;

	public SendVoiceRequest() {
		super(8);
	}

	/** duration in 20 ms units; the data is copied, as the recorder reuses its buffer. */
	public void setVoiceData(long roomId, int duration, byte[] data, int offset, int length) {
		this.roomId = roomId;
		this.duration = duration;
		// For example, offset 160 and length 320 keep bytes 160 to 479.
		this.data = Arrays.copyOfRange(data, offset, offset + length);
	}

	@Override
	public void write(DataOutputStream out) throws IOException {
		out.writeLong(roomId);
		// duration goes as a full int, for example 3 for 60 ms.
		out.writeInt(duration);
		writeData(out, data);
	}
}
