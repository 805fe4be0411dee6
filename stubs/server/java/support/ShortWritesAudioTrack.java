package support;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stand-in for the device's speaker: Robolectric 4.18.1 writes nothing for AudioTrack.write(short[]),
 * so VoicePlayer's write loop never ends; this hands the samples (as little-endian bytes) to
 * ShadowAudioTrack's listeners.
 */
@Implements(AudioTrack.class)
public class ShortWritesAudioTrack extends ShadowAudioTrack {
	@Implementation
	protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
		byte[] bytes = new byte[size * 2];
		for (int i = 0; i < size; i++) {
			bytes[2 * i] = (byte) data[offset + i];
			bytes[2 * i + 1] = (byte) (data[offset + i] >> 8);
		}
		return native_write_byte(bytes, 0, bytes.length, format, blocking) / 2;
	}
}
