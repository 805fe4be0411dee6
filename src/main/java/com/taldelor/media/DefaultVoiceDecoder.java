package com.taldelor.media;

import java.util.Arrays;

/**
 * A stand-in codec, not a real speech codec: no served package decodes these frames. A 20 ms
 * frame (160 samples at 8 kHz) is a header byte with type 7 in bits 3-6 and a 31-byte payload:
 * a coarse level (peak / 256) and 60 four-bit sample points spread evenly over the frame, which
 * the decoder joins with straight lines. Frames of other types decode to silence.
 */
public final class DefaultVoiceDecoder implements VoiceDecoder {
	/**
	 * The payload length after the header byte, by type. Entry 7 is 31, which with the header
	 * makes FRAME_BYTES.
	 */
	static final int[] FRAME_SIZES = { 12, 13, 15, 17, 19, 20, 26, 31, 5, 6, 5, 5, 0, 0, 0, 0 };
	static final int FRAME_SAMPLES = 160;
	static final int FRAME_BYTES = 32;
	private static final int TYPE = 7;
	private static final int POINTS = 60;

	@Override
	public void init() {
		// the stand-in keeps no state between frames
	}

	@Override
	public void decode(byte[] in, short[] out, int frames) {
		int at = 0;
		for (int f = 0; f < frames; f++) {
			int type = in[at] >> 3 & 0x0F;
			int base = f * FRAME_SAMPLES;
			Arrays.fill(out, base, base + FRAME_SAMPLES, (short) 0);
			if (type == TYPE) {
				// The same scale as encode: level 3 gives 3 * 256 + 255 = 1023, so nibble 3
				// decodes to about 438.
				float amp = ((in[at + 1] & 0xFF) << 8) + 255;
				for (int i = 0; i < POINTS - 1; i++) {
					int a = point(i), b = point(i + 1);
					float va = nibble(in, at, i) * amp / 7, vb = nibble(in, at, i + 1) * amp / 7;
					for (int j = a; j <= b; j++) {
						// b - a is at least 2, so there is no division by zero. Neighbouring
						// segments share an end point and write the same value there.
						out[base + j] = (short) (va + (vb - va) * (j - a) / (b - a));
					}
				}
			}
			// Frames vary in length: each one moves at by its header byte plus its payload length.
			at += FRAME_SIZES[type] + 1;
		}
	}

	/** Encodes FRAME_SAMPLES samples of in into FRAME_BYTES bytes of out from offset. */
	static void encode(short[] in, byte[] out, int offset) {
		int peak = 0;
		for (int i = 0; i < FRAME_SAMPLES; i++) {
			peak = Math.max(peak, Math.abs(in[i]));
		}
		// Capped at 127, so the level fits a signed byte and amp stays at most 32767. For example,
		// peak 1000 gives level 3 and amp 1023, and a sample of 500 becomes round(3.42) = 3.
		int level = Math.min(peak >> 8, 127);
		float amp = (level << 8) + 255;
		out[offset] = (byte) (TYPE << 3);
		out[offset + 1] = (byte) level;
		for (int i = 0; i < POINTS; i += 2) {
			// |sample| is at most amp (or just over it at the cap), so points stay within -7 to 7
			// and fit four signed bits.
			int high = Math.round(in[point(i)] * 7 / amp);
			int low = Math.round(in[point(i + 1)] * 7 / amp);
			out[offset + 2 + i / 2] = (byte) (high << 4 | low & 0x0F);
		}
	}

	/** Where sample point i sits in the frame: 0 for the first, 159 for the last. */
	private static int point(int i) {
		return i * (FRAME_SAMPLES - 1) / (POINTS - 1);
	}

	/** Sample point i of the frame at in[at], from -7 to 7. */
	private static int nibble(byte[] in, int at, int i) {
		int b = in[at + 2 + i / 2];
		// b is the sign-extended byte: >> 4 keeps the high nibble's sign, and << 28 >> 28
		// sign-extends the low one. The byte 0x3F gives 3 and -1.
		return i % 2 == 0 ? b >> 4 : b << 28 >> 28;
	}
}
