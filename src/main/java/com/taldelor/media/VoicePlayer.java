/*
 * Plays incoming voice streams as one mixed audio output on a single background thread. A producer
 * calls startPlay, then feedData with encoded bytes, then stopPlay or stopPlayingPrefix. feedData
 * decodes each encoded frame into 160 PCM samples and appends it to the session's queue, and an
 * AudioFrame with null samples marks the end of a stream. The run loop takes one frame from each
 * queue per pass, sums them and writes the result to an AudioTrack, while start and end callbacks
 * go to each session's handler. The sessions and queues monitors are nested sessions first, and
 * lock only puts the idle thread to sleep and wakes it.
 */
package com.taldelor.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.taldelor.TaldelorChatListener;
import com.taldelor.absl.AbsBundle;
import com.taldelor.absl.AbsContext;
import com.taldelor.absl.AbsHandler;
import com.taldelor.bean.TaldelorTargetable;
import com.taldelor.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 
 * 语音播放类,负责解码、混音和播放<br>
 * 
 * 
 */
public final class VoicePlayer extends Thread {
	/**
	 * Created eagerly; the constructor initialises the one decoder that every feedData caller
	 * shares.
	 */
	private static VoicePlayer sInstance = new VoicePlayer();
	/**
	 * One decoded frame holds 160 samples, which at the 8000 Hz track rate is 20 ms of audio; run
	 * mixes and writes exactly this many per pass.
	 */
	private static final int FRAME_SAMPLES = 160;
	private boolean silent;
	/**
	 * Set by stopAll and cleared by startPlay; while set, feedData drops all data. It is read and
	 * written under the queues monitor.
	 */
	private boolean stopped;
	private boolean paused;
	private boolean muted;
	private AbsContext context;
	private AbsBundle bundle;

	/**
	 * Maps a caller's stream name to its session; stopPlay and stopPlayingPrefix look sessions up
	 * by these names.
	 */
	private Map<String, PlaySession> sessions = new HashMap<String, PlaySession>();
	/**
	 * Frame queue per session. Keys compare by value, so different names with equal sessions share
	 * one queue. A queue leaves the map only when run polls its end marker or stopAll clears
	 * everything.
	 */
	private Map<PlaySession, LinkedBlockingQueue<AudioFrame>> queues = new HashMap<PlaySession, LinkedBlockingQueue<AudioFrame>>();
	/**
	 * Payload length in bytes, indexed by bits 3 to 6 of a frame's header byte; the header byte
	 * adds one more byte to each frame.
	 */
	private int[] frameSizes = { 12, 13, 15, 17, 19, 20, 26, 31, 5, 6, 5, 5, 0,
			0, 0, 0 };
	private VoiceDecoder decoder = new DefaultVoiceDecoder();

	/**
	 * Used only to wait and notify; it guards no data.
	 */
	private Object lock = new Object();

	private VoicePlayer() {
		super("playcenter");
		decoder.init();
	}

	public static VoicePlayer getInstance() {
		return sInstance;
	}

	/**
	 * Ends every stream at once by posting the end callback for each session that has a queue,
	 * then dropping all queued audio and blocking feedData until the next startPlay. Because the
	 * queues are gone, run never reports these sessions a second time.
	 */
	public final void stopAll() {
		synchronized (sessions) {
			synchronized (queues) {
				for (final PlaySession session : queues.keySet()) {
					Log.d("", "stop play " + session);
					session.handler.postAbs(new Runnable() {

						@Override
						public final void run() {
							for (TaldelorChatListener listener : session.listeners) {
								try {
									listener.onVoiceMessageEnd(session.appKey,
											session.login, session.from,
											session.to);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					});

				}
				stopped = true;
				sessions.clear();
				queues.clear();
			}
		}

		synchronized (lock) {
			lock.notifyAll();
		}
	}

	/**
	 * @param muted
	 *            the muted to set
	 */
	public final void setMuted(boolean muted) {
		this.muted = muted;
	}

	/**
	 * Registers session under name, replacing any session already held under that name. It posts
	 * the start callback unless a pending end marker is withdrawn instead. The session's handler
	 * and listeners must already be set.
	 */
	public final void startPlay(String name, final PlaySession session) {

		synchronized (sessions) {
			synchronized (queues) {
				// Written under queues because feedData reads it under queues.
				stopped = false;
			}
			sessions.put(name, session);
		}

		synchronized (queues) {
			// A queue may already exist for an equal session. PlaySession equality covers login,
			// appKey, from and to, but not handler or listeners.
			LinkedBlockingQueue<AudioFrame> queue = queues.get(session);
			if (queue == null) {
				queue = new LinkedBlockingQueue<AudioFrame>();
			}
			// When an equal session is already a key, HashMap.put keeps that existing key object,
			// so later callbacks from run and stopAll use the earlier object's handler and
			// listeners.
			queues.put(session, queue);
			synchronized (queue) {
				AudioFrame frame = null;
				// The loop runs to the end of the queue, so the last end marker found is the one
				// removed.
				for (AudioFrame queued : queue) {
					if (queued.samples == null) {
						frame = queued;
					}
				}
				// If an end marker from an earlier stopPlay is still queued, at the head or behind
				// frames still to play, it is dropped so the session can keep playing. In that case
				// no start callback is sent, because one was sent before.
				if (frame != null) {
					queue.remove(frame);
				} else {
					Log.d("", "start play " + session + " "
							+ session.listeners.size());
					session.handler.postAbs(new Runnable() {

						@Override
						public final void run() {
							for (TaldelorChatListener listener : session.listeners) {
								try {
									listener.onReceiveVoiceMessage(session.appKey,
											session.login, session.from,
											session.to);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					});
				}
			}
		}

		synchronized (lock) {
			lock.notifyAll();
		}
	}

	/**
	 * Queues an end marker behind any frames still waiting, so those play out before run posts the
	 * end callback. Unknown names are ignored, and no marker is added if stopAll has already
	 * removed the queue.
	 */
	public final void stopPlay(String name) {
		PlaySession session;
		synchronized (sessions) {
			session = sessions.remove(name);
			if (session == null) {
				return;
			}
		}

		synchronized (queues) {
			LinkedBlockingQueue<AudioFrame> queue = queues.get(session);
			if (queue != null) {
				try {
					queue.put(new AudioFrame(null, 0, 0));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		synchronized (lock) {
			lock.notifyAll();
		}
	}

	/**
	 * Unlike stopPlay, this clears waiting frames before adding the marker, so the end is reported
	 * on the next pass without the remaining audio. An empty prefix matches every name.
	 */
	public final void stopPlayingPrefix(String prefix) {
		ArrayList<PlaySession> list = new ArrayList<PlaySession>();
		synchronized (sessions) {
			synchronized (queues) {
				Iterator<String> iterator = sessions.keySet().iterator();
				while (iterator.hasNext()) {
					String name = iterator.next();
					if (name.startsWith(prefix)) {
						PlaySession session = sessions.get(name);
						// Removal goes through the iterator, because removing from sessions
						// directly while iterating its key set would throw
						// ConcurrentModificationException.
						iterator.remove();
						if (session != null) {
							list.add(session);
						}
					}
				}
				for (PlaySession session : list) {
					LinkedBlockingQueue<AudioFrame> queue = queues.get(session);
					if (queue != null) {
						queue.clear();
						try {
							queue.put(new AudioFrame(null, 0, 0));
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						Log.d("", "found some voice, clear queue");
					}
				}
			}
		}
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	/**
	 * Decodes data into frames, appends them to the named session's queue, then wakes run once.
	 * Data is dropped when stopped is set, when the name is unknown, or when the queue head is an
	 * end marker.
	 */
	public final void feedData(String name, final byte[] data, int offset,
			int size) {
		PlaySession session;
		synchronized (sessions) {
			synchronized (queues) {
				if (stopped)
					return;
			}
			session = sessions.get(name);
			if (session == null) {
				Log.d("", "no voice sessoin");
				return;
			}
		}

		LinkedBlockingQueue<AudioFrame> queue;
		int index;
		synchronized (queues) {
			queue = queues.get(session);
			if (queue == null) {
				// Reached when the name is still registered but the session's queue has already
				// been taken out of the map.
				queue = new LinkedBlockingQueue<AudioFrame>();
				queues.put(session, queue);
			} else {
				// Only the head is checked, so a marker still behind unplayed frames does not
				// block new data.
				AudioFrame frame = queue.peek();
				if (frame != null && frame.samples == null) {

					Log.d("", "voice queue end,dont receive more data");
					return;
				}
			}
			// decoding always starts at the beginning of the buffer
			index = 0;
		}

		while (true) {
			if (index >= size) {
				synchronized (lock) {
					lock.notifyAll();
				}
				break;
			}
			try {
				short[] values = new short[FRAME_SAMPLES];
				// For header byte 0x2B, 0x2B >> 3 is 5 and frameSizes[5] is 20, so the frame spans
				// 21 bytes. The mask keeps bits 3 to 6 even when a negative byte sign-extends.
				int blen = frameSizes[data[index] >> 3 & 0x0F];
				byte[] bytes = new byte[blen + 1];
				System.arraycopy(data, index, bytes, 0, blen + 1);
				// Decodes one encoded frame into 160 samples.
				decoder.decode(bytes, values, 1);

				AudioFrame frame = new AudioFrame(values, 0, values.length);
				try {
					queue.put(frame);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				index += blen + 1;

			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}

	}

	/**
	 * A missing or non-numeric stream type property falls back to STREAM_MUSIC. The buffer is four
	 * times the minimum for 8000 Hz mono 16-bit.
	 */
	private AudioTrack createAudioTrack() {
		int streamType = AudioManager.STREAM_MUSIC;
		String temp = bundle.getProperty("taldelor.app.streamType");
		try {
			streamType = Integer.parseInt(temp);
		} catch (Exception e) {
		}
		Log.d("", "stream type : " + streamType);

		int sampleRate = 8000;
		int bfsize = AudioTrack.getMinBufferSize(sampleRate,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		AudioTrack instance = new AudioTrack(streamType, sampleRate,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
				bfsize << 2, AudioTrack.MODE_STREAM);
		instance.setStereoVolume(1, 1);
		return instance;
	}

	@Override
	public final void run() {
		int bfsize;
		int length = FRAME_SAMPLES;
		// The track is built once, when the thread starts, so the bundle's stream type is read
		// only then.
		AudioTrack at = createAudioTrack();
		while (true) {
			try {
				Log.d("", "play run...");
				boolean playing;
				List<AudioFrame> list = new ArrayList<AudioFrame>();
				synchronized (queues) {
					playing = false;
					Iterator<PlaySession> iterator = queues.keySet()
							.iterator();
					while (iterator.hasNext()) {
						final PlaySession session = iterator.next();
						LinkedBlockingQueue<AudioFrame> queue = queues
								.get(session);
						// At most one frame per session per pass, so concurrent streams advance in
						// step. An empty queue stays in the map and adds nothing.
						AudioFrame frame = queue.poll();
						if (frame != null && frame.samples != null) {
							list.add(frame);
							playing = true;
						} else if (frame != null && frame.samples == null) {
							// Removed through the iterator. The end callback runs on the session's
							// handler, not on this thread.
							iterator.remove();
							Log.d("", "stop play " + session + " ");
							session.handler.postAbs(new Runnable() {

								@Override
								public final void run() {
									for (TaldelorChatListener listener : session.listeners) {
										try {
											listener.onVoiceMessageEnd(
													session.appKey, session.login,
													session.from, session.to);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
							});

						}
					}
				}

				// With nothing to mix, the track is paused and the thread sleeps. Every producer
				// calls notifyAll on lock after queueing, and that wakes it; what was queued
				// before this thread took the lock is seen by the check under it.
				if (!playing) {
					at.pause();
					Log.d("", "play stop...");
					synchronized (lock) {
						try {
							if (!hasQueuedFrames()) {
								lock.wait();
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					Log.d("", "play resume...");

					continue;
				}
				at.play();
				short[] data = new short[length];
				mixFrames(data, list);

				// When muted, silent or paused, frames are still polled and mixed but then
				// discarded, so that audio is lost rather than held back.
				if (!muted && !silent && !paused) {
					bfsize = 0;
					// write may accept fewer shorts than asked, so this loops until all 160 have
					// gone to the track.
					do {
						bfsize += at.write(data, bfsize, length - bfsize);
					} while (bfsize != length);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A queue holding only an end marker counts, so run loops once more to process it and post the
	 * end callback.
	 */
	private boolean hasQueuedFrames() {
		synchronized (queues) {
			for (LinkedBlockingQueue<AudioFrame> queue : queues.values()) {
				if (!queue.isEmpty()) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Sums sample i of every frame into a scratch array, then copies it into data. Samples past a
	 * frame's length get nothing from that frame, and an empty list yields silence.
	 */
	private static void mixFrames(short[] data, List<AudioFrame> list) {
		short[] out = new short[data.length];
		Iterator<AudioFrame> iterator = list.iterator();
		while (iterator.hasNext()) {
			AudioFrame frame = iterator.next();
			for (int i = 0; i < frame.length; i++) {
				out[i] += frame.samples[i];
			}
		}
		for (int i = 0; i < out.length; i++) {
			data[i] = out[i];
		}
	}

	/**
	 * 判断是否是暂停状态
	 * 
	 * @return
	 */
	private boolean isPaused() {
		return paused;
	}

	/**
	 * 设置暂停状态
	 * 
	 * @param paused
	 */
	public final void setPaused(boolean paused) {
		this.paused = paused;
	}

	/**
	 * 判断是否为无声状态
	 * 
	 * @return the silent
	 */
	private boolean isSilent() {
		return silent;
	}

	/**
	 * 设置无声状态
	 * 
	 * @param silent
	 *            the silent to set
	 */
	public final void setSilent(boolean silent) {
		this.silent = silent;
	}

	/**
	 * 获取当前上下文
	 * 
	 * @return the context
	 */
	private AbsContext getContext() {
		return context;
	}

	/**
	 * 设置当前上下文
	 * 
	 * @param context
	 *            the context to set
	 */
	public final void setContext(AbsContext context) {
		this.context = context;
	}

	/**
	 * @return the bundle
	 */
	private AbsBundle getBundle() {
		return bundle;
	}

	/**
	 * @param bundle
	 *            the bundle to set
	 */
	public final void setBundle(AbsBundle bundle) {
		this.bundle = bundle;
		// nothing else starts the thread; createAudioTrack needs the bundle
		if (getState() == State.NEW) {
			start();
		}
	}

	/**
	 * A PlaySession is used as a HashMap key, so login, appKey, from and to must not change while it
	 * is queued.
	 */
	public static final class PlaySession {
		/**
		 * handler receives start and end callbacks, and listeners is walked on that handler's
		 * thread. Both must be set before startPlay, since every callback reads them.
		 */
		private AbsHandler handler;
		TaldelorTargetable to;
		ArrayList<TaldelorChatListener> listeners;

		public PlaySession(String login, String appKey,
				TaldelorTargetable from, TaldelorTargetable to) {

			this.appKey = appKey;
			this.login = login;
			this.from = from;
			this.to = to;
		}

		public final void setListeners(ArrayList<TaldelorChatListener> list) {
			this.listeners = list;
		}

		public final void setHandler(AbsHandler handler) {
			this.handler = handler;
		}

		String login;
		String appKey;
		TaldelorTargetable from;

		@Override
		public final int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((appKey == null) ? 0 : appKey.hashCode());
			result = prime * result + ((from == null) ? 0 : from.hashCode());
			result = prime * result + ((to == null) ? 0 : to.hashCode());
			result = prime * result + ((login == null) ? 0 : login.hashCode());
			return result;
		}

		@Override
		public final boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			PlaySession other = (PlaySession) obj;
			if (login == null) {
				if (other.login != null)
					return false;
			} else if (!login.equals(other.login))
				return false;
			if (from == null) {
				if (other.from != null)
					return false;
			} else if (!from.equals(other.from))
				return false;
			if (to == null) {
				if (other.to != null)
					return false;
			} else if (!to.equals(other.to))
				return false;
			if (appKey == null) {
				if (other.appKey != null)
					return false;
			} else if (!appKey.equals(other.appKey))
				return false;
			return true;
		}
	}

}
