package com.taldelor.media;

/** Decodes voice frames to 160 samples each. */
public interface VoiceDecoder {
	/**
	 * StreamPlayer calls it once before the first decode.
	 */
	void init();

	/** Decodes the first frames frames of in into out. */
	void decode(byte[] in, short[] out, int frames);
}
