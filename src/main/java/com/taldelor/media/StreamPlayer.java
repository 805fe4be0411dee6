package com.taldelor.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Plays a stream of voice frames on its own thread. Its control gets start(), setVolume() after
 * each frame and stop() once, at the end of the stream or on stop().
 */
public final class StreamPlayer {
	private static final StreamPlayer sInstance = new StreamPlayer();
	private PlaybackControl listener;
	private PlaybackControl control;
	private Thread thread;

	private StreamPlayer() {
	}

	public static StreamPlayer getInstance() {
		return sInstance;
	}

	public final synchronized void setListener(PlaybackControl listener) {
		this.listener = listener;
	}

	/** Plays the stream, telling the listener set now; callers stop() an earlier stream first. */
	public final synchronized void play(InputStream stream) {
		final DataInputStream in = new DataInputStream(stream);
		// The listener is taken now; a later setListener does not change where this stream
		// reports.
		control = listener;
		thread = new Thread("streamplayer") {

			@Override
			public final void run() {
				playStream(in, this);
			}
		};
		// Told before the thread runs, so start() always comes before any setVolume.
		control.start();
		thread.start();
	}

	/** Ends the current play at once, telling its control. */
	public final synchronized void stop() {
		if (thread != null) {
			// Clearing thread makes the playing thread quit after its current frame without
			// calling stop() again, so the control hears stop() only once.
			thread = null;
			control.stop();
		}
	}

	private void playStream(DataInputStream in, Thread me) {
		// The buffer is four times the minimum. 8000 Hz, mono, 16-bit matches 160 samples per 20
		// ms frame.
		AudioTrack at = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, AudioTrack.getMinBufferSize(8000,
						AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT) << 2,
				AudioTrack.MODE_STREAM);
		VoiceDecoder decoder = new DefaultVoiceDecoder();
		decoder.init();
		byte[] frame = new byte[DefaultVoiceDecoder.FRAME_BYTES];
		short[] samples = new short[DefaultVoiceDecoder.FRAME_SAMPLES];
		try {
			at.play();
			int header;
			while ((header = in.read()) >= 0) {
				// The header's type picks the payload length. No FRAME_SIZES entry exceeds 31, so
				// the frame fits in FRAME_BYTES.
				frame[0] = (byte) header;
				// a truncated last frame ends the stream with an EOFException
				in.readFully(frame, 1, DefaultVoiceDecoder.FRAME_SIZES[header >> 3 & 0x0F]);
				decoder.decode(frame, samples, 1);
				at.write(samples, 0, samples.length);
				int peak = 0;
				for (short s : samples) {
					peak = Math.max(peak, Math.abs(s));
				}
				synchronized (this) {
					// Another play() or stop() replaced this thread: leave without touching the
					// control, which may now belong to another stream.
					if (thread != me) {
						break;
					}
					// peak / 32768 gives 0 to 1; a full-scale -32768 gives 1.0.
					control.setVolume(peak / 32768f);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		at.release();
		synchronized (this) {
			// The stream ended by itself or on a read error, so this thread tells the control.
			if (thread == me) {
				stop();
			}
		}
	}
}
