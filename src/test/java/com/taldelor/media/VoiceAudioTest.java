/*
 * Checks VoicePlayer under Robolectric by feeding it frames built with DefaultVoiceDecoder and
 * comparing what reaches the shadowed AudioTrack with samples decoded from the same frames. Every
 * test frame is 160 samples packed into 32 bytes, and the captured output is read back as
 * little-endian 16-bit samples. The test thread and the thread that writes audio meet in the
 * AudioTrack data listener: it copies each write into heard and then spins while hold is set. So a
 * test can stall the player inside a write, queue more data or stop sessions, then release it.
 */
package com.taldelor.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.taldelor.TaldelorChatListener;
import com.taldelor.absl.AndroidBundle;
import com.taldelor.absl.AndroidHandler;
import com.taldelor.bean.TaldelorRoom;
import com.taldelor.bean.TaldelorUser;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import support.MainLooper;

@RunWith(RobolectricTestRunner.class)
public class VoiceAudioTest {
	/**
	 * Each entry is a listener method name and its third argument, in call order.
	 */
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * PCM bytes handed to AudioTrack, in write order; reset between the phases of a test.
	 */
	private final ByteArrayOutputStream heard = new ByteArrayOutputStream();
	/**
	 * Volatile because the test thread sets it and the thread stalled in the AudioTrack listener
	 * polls it.
	 */
	private volatile boolean hold;
	/**
	 * A process-wide instance, so state left by one test reaches the next unless setUp clears it.
	 */
	private final VoicePlayer player = VoicePlayer.getInstance();
	/**
	 * Every call on this listener, whatever the method, appends "methodName thirdArgument" to
	 * events and returns null; the ternary gives null either way. The assertions expect the third
	 * argument to print as "user a" and the like.
	 */
	private final TaldelorChatListener listener = (TaldelorChatListener) Proxy.newProxyInstance(
			getClass().getClassLoader(), new Class<?>[] { TaldelorChatListener.class },
			(proxy, method, args) -> events.add(method.getName() + " " + args[2]) ? null : null);

	@Before
	public void setUp() throws Exception {
		// the singletons outlive a test
		player.setBundle(new AndroidBundle(RuntimeEnvironment.getApplication()));
		// Sessions are ended and sound unmuted first, so a previous test's player state cannot
		// drop or silence this test's data.
		player.stopAll();
		player.setMuted(false);
		VoiceRecorder.getInstance().stop();
		// stop is followed by a wait on isStopped, so the recorder is idle before the test begins.
		MainLooper.until("recorder stopped", () -> VoiceRecorder.getInstance().isStopped());
		VoiceRecorder.getInstance().setListener(null);
		// Lets callbacks from the stopped sessions land before events is cleared; clearing first
		// could leave stray onVoiceMessageEnd entries for this test to see.
		MainLooper.settle();
		events.clear();
		// Each buffer is copied into heard before the spin, so a held frame is already counted
		// when the test waits on heard.size().
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			heard.write(data, 0, data.length);
			while (hold) {
				Thread.yield();
			}
		});
	}

	@Test
	public void liveRoomVoicesAreMixed() throws Exception {
		// Eight frames each; 300 Hz and 700 Hz keep the two voices distinct in the mix.
		byte[] a = frames(tone(300, 5000, 8));
		byte[] b = frames(tone(700, 5000, 8));
		startPlay("room-1-1", "a");
		startPlay("room-1-2", "b");
		// the player waits in its first write until both voices are queued
		hold = true;
		player.feedData("room-1-1", a, 0, a.length);
		// From here the player is parked in the write of a's first frame, so b, fed and stopped
		// next, is queued behind it.
		MainLooper.until("first frame", () -> heard.size() > 0);
		player.feedData("room-1-2", b, 0, b.length);
		// Both sessions are stopped before hold is cleared, yet the check below expects every fed
		// frame to play: stopping lets data already fed finish.
		player.stopPlay("room-1-1");
		player.stopPlay("room-1-2");
		hold = false;
		// Four callbacks: a start and an end for each voice.
		MainLooper.until("both ended", () -> events.size() == 4);
		assertEquals(Arrays.asList("onReceiveVoiceMessage user a", "onReceiveVoiceMessage user b",
				"onVoiceMessageEnd user a", "onVoiceMessageEnd user b"), events);
		// a0, then a(k) + b(k - 1), then b's last
		short[] da = decode(a), db = decode(b), mix = new short[9 * 160];
		for (int i = 0; i < mix.length; i++) {
			mix[i] = (short) ((i < da.length ? da[i] : 0) + (i >= 160 ? db[i - 160] : 0));
		}
		assertArrayEquals(mix, heard());
	}

	@Test
	public void playbackRules() throws Exception {
		// Four frames of a 400 Hz tone: 128 bytes, 640 samples.
		byte[] four = frames(tone(400, 5000, 4));
		// a truncated last frame is dropped, the frames before it play
		byte[] cut = Arrays.copyOf(four, four.length - 10);
		startPlay("room-1-1", "a");
		player.feedData("room-1-1", cut, 0, cut.length);
		player.stopPlay("room-1-1");
		MainLooper.until("cut end", () -> events.size() == 2);
		assertArrayEquals(Arrays.copyOf(decode(four), 3 * 160), heard());
		// data after stopAll is dropped, until the next startPlay
		heard.reset();
		startPlay("room-2-1", "c");
		player.feedData("room-2-1", four, 0, four.length);
		// 4 * 320 bytes is four frames of 160 two-byte samples.
		MainLooper.until("room 2 played", () -> heard.size() == 4 * 320);
		player.stopAll();
		MainLooper.until("all ended", () -> events.contains("onVoiceMessageEnd user c"));
		// Fed after stopAll and before a new startPlay, so heard must stay at 1280 bytes.
		player.feedData("room-2-1", four, 0, four.length);
		MainLooper.settle();
		assertEquals(4 * 320, heard.size());
		startPlay("room-2-1", "c");
		player.feedData("room-2-1", four, 0, four.length);
		// The new session adds four more frames, 2560 bytes in all, since heard was not reset.
		MainLooper.until("played again", () -> heard.size() == 8 * 320);
		// stopped and started again while its frames still wait: what comes after plays too
		heard.reset();
		hold = true;
		startPlay("room-3-1", "d");
		player.feedData("room-3-1", four, 0, four.length);
		// The player now holds d's first frame; the other three are still queued when the session
		// is stopped and started again.
		MainLooper.until("d's first frame", () -> heard.size() > 0);
		player.stopPlay("room-3-1");
		startPlay("room-3-1", "d");
		player.feedData("room-3-1", four, 0, four.length);
		hold = false;
		// Eight frames means the three frames still queued from the first session play as well as
		// all four of the second.
		MainLooper.until("both parts played", () -> heard.size() == 8 * 320);
	}

	private void startPlay(String name, String talker) {
		// Every session uses the same local user and app names and room 1; only the talker and the
		// name passed to startPlay differ.
		VoicePlayer.PlaySession session = new VoicePlayer.PlaySession("me", "app",
				new TaldelorUser(talker), new TaldelorRoom(1));
		// The listener list is a new, mutable ArrayList holding only the recording proxy.
		session.setListeners(new ArrayList<TaldelorChatListener>(Collections.singletonList(listener)));
		session.setHandler(new AndroidHandler());
		player.startPlay(name, session);
	}

	/**
	 * Sample i is amplitude * sin(2π·hz·i/8000), a tone at 8000 samples per second; at 400 Hz one
	 * cycle is 20 samples, so each 160-sample frame holds eight whole cycles.
	 */
	private static short[] tone(int hz, int amplitude, int frames) {
		short[] out = new short[frames * 160];
		for (int i = 0; i < out.length; i++) {
			out[i] = (short) (amplitude * Math.sin(2 * Math.PI * hz * i / 8000));
		}
		return out;
	}

	private static byte[] frames(short[] samples) {
		// Whole frames only: 500 samples would give 3 frames, 96 bytes, and drop the last 20
		// samples. Each frame is encoded into its own 32 bytes at offset f * 32.
		byte[] out = new byte[samples.length / 160 * 32];
		for (int f = 0; f < out.length / 32; f++) {
			DefaultVoiceDecoder.encode(Arrays.copyOfRange(samples, f * 160, f * 160 + 160), out, f * 32);
		}
		return out;
	}

	private static short[] decode(byte[] frames) {
		// The frame count is frames.length / 32, and the decoder fills 160 samples per frame.
		short[] out = new short[frames.length / 32 * 160];
		new DefaultVoiceDecoder().decode(frames, out, frames.length / 32);
		return out;
	}

	private short[] heard() {
		// Halving the byte count gives the sample count; an odd last byte would be left out.
		short[] out = new short[heard.size() / 2];
		ByteBuffer.wrap(heard.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(out);
		return out;
	}
}
