package support;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Stand-in for the device's microphone: Robolectric's microphone gives a 400 Hz tone; paced, at a
 * microphone's pace, else at once.
 */
public final class ToneMicrophone {
	public static void install(final boolean paced) {
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			private int t;

			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++) {
					data[offset + i] = (short) (6000 * Math.sin(2 * Math.PI * 400 * t++ / 8000));
				}
				try {
					// This ignores the blocking flag, where a real blocking AudioRecord read waits
					// for its samples; paced, 800 samples sleep 100 ms, as at 8000 Hz.
					Thread.sleep(paced ? size / 8 : 0);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
				return size;
			}
		});
	}
}
