package com.taldelor.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;

/**
 * Records 8 kHz mono voice on its own thread and hands it to its listener as encoded 20 ms
 * frames, five to a call. The extras carry the caller's context to the callbacks.
 */
public final class VoiceRecorder implements Runnable {
	private static final VoiceRecorder sInstance = new VoiceRecorder();
	private static final int FRAMES_PER_CALL = 5;
	private volatile RecordListener listener;
	private volatile Object extraA, extraB, extraC, extraD, extraE;
	private volatile boolean running;
	private volatile boolean stopping;
	private boolean told;
	private int level;
	private int mode;
	private long maxDurationMs;
	private long sentMillis;

	private VoiceRecorder() {
	}

	public static VoiceRecorder getInstance() {
		return sInstance;
	}

	/** Starts a recording unless one is running. */
	public final synchronized void start() {
		// A second start() does nothing until the thread has told onRecordStopped.
		if (running) {
			return;
		}
		running = true;
		stopping = false;
		told = false;
		sentMillis = 0;
		// only stopVoiceTalk sets E; a stop it did not ask for (max duration, error) reads as normal
		extraE = Boolean.FALSE;
		// A new thread for each recording. The fields reset above are set before it starts, so it
		// sees them.
		new Thread(this, "recorder").start();
	}

	/** Ends the recording after the frame being read; the listener then gets onRecordStopped. */
	public final void stop() {
		// Checked once per frame, so up to one more 20 ms frame is recorded, and the last partial
		// batch is still handed over.
		stopping = true;
	}

	/** True once the recording thread has told onRecordStopped, or before any start. */
	public final boolean isStopped() {
		return !running;
	}

	@Override
	public final void run() {
		Exception error = null;
		AudioRecord record = null;
		try {
			int size = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 4096));
			record.startRecording();
			// level shifts the pitch in semitones and mode the speed in percent, both by
			// resampling: n recorded samples become one frame of 160
			double step = Math.pow(2, level / 12.0) * (100 + mode) / 100;
			// Clamped to 1..640. For example, level 12 and mode 0 give step 2 and n = 320: every
			// other sample is kept, so the voice is an octave up and half as long. Mode 50 alone
			// gives n = 240.
			int n = Math.max(1, Math.min(4 * DefaultVoiceDecoder.FRAME_SAMPLES,
					(int) Math.round(DefaultVoiceDecoder.FRAME_SAMPLES * step)));
			short[] in = new short[n];
			short[] frame = new short[DefaultVoiceDecoder.FRAME_SAMPLES];
			byte[] buf = new byte[DefaultVoiceDecoder.FRAME_BYTES * FRAMES_PER_CALL];
			int length = 0;
			while (true) {
				// read may return fewer samples than asked. A negative value is an error code and
				// ends the recording.
				for (int got = 0; got < n;) {
					int read = record.read(in, got, n - got);
					if (read < 0) {
						throw new IOException("AudioRecord.read " + read);
					}
					got += read;
				}
				for (int i = 0; i < frame.length; i++) {
					frame[i] = in[i * n / frame.length];
				}
				DefaultVoiceDecoder.encode(frame, buf, length);
				length += DefaultVoiceDecoder.FRAME_BYTES;
				// Frames in the batch times 20 ms: five frames, 160 bytes, make 100 ms.
				long duration = length / DefaultVoiceDecoder.FRAME_BYTES * 20;
				// The batch that reaches maxDurationMs is the last: with a 1000 ms limit, the
				// tenth full batch ends it.
				boolean end = stopping || maxDurationMs > 0 && sentMillis + duration >= maxDurationMs;
				if (end || length == buf.length) {
					sentMillis += duration;
					RecordListener l = listener();
					if (l != null) {
						l.onRecordData(this, buf, 0, length, duration);
					}
					// A new array each time, so the listener may keep the one it was given.
					buf = new byte[buf.length];
					length = 0;
				}
				if (end) {
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			error = e;
		}
		if (record != null) {
			record.release();
		}
		RecordListener l = listener();
		if (l != null) {
			l.onRecordStopped(this, error);
		}
		// Cleared last, so isStopped() turns true only after onRecordStopped has returned.
		running = false;
	}

	/**
	 * The listener, told onRecordStarted first: callers may set it just after start(), so the
	 * recording thread tells it when it first has data for it.
	 */
	private RecordListener listener() {
		RecordListener l = listener;
		if (l != null && !told) {
			// When a recording ends before any data, this is first reached on the stop path, so
			// onRecordStarted still comes before onRecordStopped.
			told = true;
			l.onRecordStarted(this);
		}
		return l;
	}

	public final void setListener(RecordListener listener) {
		this.listener = listener;
	}

	/** The pitch shift in semitones. */
	public final void setLevel(int level) {
		this.level = level;
	}

	/** The speed change in percent. */
	public final void setMode(int mode) {
		this.mode = mode;
	}

	/** Reaching it stops the recording like stop(); 0 means no limit. */
	public final void setMaxDurationMs(long maxDurationMs) {
		this.maxDurationMs = maxDurationMs;
	}

	/** The milliseconds of voice handed to the listener in this recording. */
	public final long getSentMillis() {
		return sentMillis;
	}

	public final Object getExtraA() {
		return extraA;
	}

	public final void setExtraA(Object extraA) {
		this.extraA = extraA;
	}

	public final Object getExtraB() {
		return extraB;
	}

	public final void setExtraB(Object extraB) {
		this.extraB = extraB;
	}

	public final Object getExtraC() {
		return extraC;
	}

	public final void setExtraC(Object extraC) {
		this.extraC = extraC;
	}

	public final Object getExtraD() {
		return extraD;
	}

	public final void setExtraD(Object extraD) {
		this.extraD = extraD;
	}

	public final Object getExtraE() {
		return extraE;
	}

	public final void setExtraE(Object extraE) {
		this.extraE = extraE;
	}
}
