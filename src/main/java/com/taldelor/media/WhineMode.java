package com.taldelor.media;

/** How a recorded voice is changed: its pitch and tempo shift. DEFAULT leaves it as it is. */
public enum WhineMode {
	DEFAULT(0, 0);

	private final int pitch;
	private final int tempo;

	WhineMode(int pitch, int tempo) {
		this.pitch = pitch;
		this.tempo = tempo;
	}

	public int getPitch() {
		return pitch;
	}

	public int getTempo() {
		return tempo;
	}
}
