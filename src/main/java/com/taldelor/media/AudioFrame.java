package com.taldelor.media;

import java.util.Arrays;

/**
 * One decoded frame of samples; null samples mark the end of a play session. Also reads and
 * writes the two-byte numbers of the chat packets (high byte first).
 */
public final class AudioFrame {
	public short[] samples;
	public int length;

	public AudioFrame(short[] samples, int offset, int length) {
		// With offset 0 the caller's array is kept, not copied, and length is not checked against
		// it. Otherwise samples offset to offset + length are copied.
		this.samples = offset == 0 ? samples : Arrays.copyOfRange(samples, offset, offset + length);
		this.length = length;
	}

	public static byte[] toBytes(int value) {
		// Only the low 16 bits survive: 300 gives {1, 44}, and toInt(1, 44) gives 300 back.
		return new byte[] { (byte) (value >> 8), (byte) value };
	}

	public static int toInt(byte high, byte low) {
		// The masks make both bytes unsigned: toInt(-1, -1) is 65535.
		return (high & 0xFF) << 8 | low & 0xFF;
	}
}
