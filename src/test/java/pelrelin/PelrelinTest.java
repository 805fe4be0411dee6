package pelrelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.taldelor.Taldelor;
import com.taldelor.TaldelorAPI;
import com.taldelor.TaldelorChatListener;
import com.taldelor.absl.AndroidBundle;
import com.taldelor.absl.AndroidHttpQueue;
import com.taldelor.bean.TaldelorRoom;
import com.taldelor.bean.TaldelorVoiceMessage;
import com.taldelor.media.VoiceRecorder;
import com.taldelor.net.http.UploadRequest;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

import chatserver.ChatServer;
import support.MainLooper;
import support.ToneMicrophone;

/** Unity's voice chat calls through Pelrelin against the chat server stand-in: each call, then its rules. */
@RunWith(RobolectricTestRunner.class)
public class PelrelinTest {
	/**
	 * Both users must be in this room before a test runs; setUp waits on it, and
	 * loginEntersRoom5617 checks that login alone puts alice there.
	 */
	private static final TaldelorRoom ROOM = new TaldelorRoom(5617);
	private final Pelrelin unity = new Pelrelin();
	/**
	 * Holds the third argument of every onReceiveMessage bob's listener gets, in arrival order.
	 */
	private final List<Object> bobGot = new CopyOnWriteArrayList<Object>();
	private Activity activity;
	private TaldelorAPI bob;
	/**
	 * Count of AudioTrack writes since a test last zeroed it.
	 */
	private final AtomicInteger writes = new AtomicInteger();
	private volatile boolean hold;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		// start makes the server only on the first call, so every test in the run shares one
		// server and whatever it has stored.
		ChatServer.start(new AndroidBundle(activity).getString("taldelor_http"));
		ToneMicrophone.install(true);
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			writes.incrementAndGet();
			while (hold) {
				Thread.yield();
			}
		});
		// Logs alice in through Pelrelin; later checks reach her session through
		// PelreLinInterface.api.
		unity.GotyeaLogin("alice", "0.0.0.0", "0");
		bob = Taldelor.getInstance().makeTaldelorAPIForUser("bob");
		// The proxy answers every listener method with null and keeps only onReceiveMessage's
		// third argument.
		bob.addChatListener((TaldelorChatListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { TaldelorChatListener.class }, (proxy, method, args) -> {
					if (method.getName().equals("onReceiveMessage")) {
						bobGot.add(args[2]);
					}
					return null;
				}));
		bob.login();
		MainLooper.until("bob online", () -> bob.isOnline());
		// bob enters the room only after he is online.
		bob.enterRoom(ROOM);
		MainLooper.until("both in room 5617", () -> inRoom(bob) && inRoom(PelreLinInterface.api));
	}

	@After
	public void tearDown() throws Exception {
		// Cleared first so a test that failed while holding does not leave the audio thread
		// spinning through the stops below.
		hold = false;
		unity.stopPlay();
		PelreLinInterface.api.logout();
		bob.logout();
		// Both logouts are waited on so the next test's logins start from offline users.
		MainLooper.until("logged out", () -> !bob.isOnline() && !PelreLinInterface.api.isOnline());
		VoiceRecorder.getInstance().stop();
		MainLooper.until("recorder stopped", () -> VoiceRecorder.getInstance().isStopped());
	}

	@Test
	public void loginEntersRoom5617() {
		assertTrue(PelreLinInterface.api.isOnline());
		assertEquals(Arrays.asList(ROOM), PelreLinInterface.api.getUserState("taldelor_entered_rooms"));
	}

	@Test
	public void recordedClipGoesToTheRoomAndUnityGetsItsSecondsAndUrl() throws Exception {
		unity.startTa();
		// getSentMillis reaching 1000 means at least a second of audio went out before stopTo,
		// which the duration check relies on.
		MainLooper.until("a second recorded", () -> VoiceRecorder.getInstance().getSentMillis() >= 1000);
		unity.stopTo();
		// Waits for both ends: Unity's URL and bob's copy of the message.
		MainLooper.until("the clip's URL", () -> !unitySent("OnCaptureUrl").isEmpty() && !bobGot.isEmpty());
		TaldelorVoiceMessage clip = (TaldelorVoiceMessage) bobGot.get(0);
		assertTrue(clip.getDuration() >= 1000);
		// Seconds are whole: a 1340 ms clip sends "1", by the integer division.
		assertEquals(Arrays.asList(String.valueOf(clip.getDuration() / 1000)), unitySent("OnCaptureSec"));
		assertEquals(Arrays.asList(clip.getDownloadUrl()), unitySent("OnCaptureUrl"));
	}

	@Test
	public void cancelledClipIsNotSent() throws Exception {
		unity.startTa();
		MainLooper.until("recording", () -> VoiceRecorder.getInstance().getSentMillis() > 0);
		// Cancelled after some audio was recorded, so there was something that could have been
		// sent.
		unity.quxiaoLuYin();
		assertNothingSent();
	}

	@Test
	public void clipIsDownloadedOncePlayedAndTappingOrStopPlayStopsIt() throws Exception {
		// The clip is stored on the chat server first, so startPlay can fetch it by URL.
		final String url = upload();
		unity.startPlay("");// nothing
		unity.startPlay(url);
		unity.startPlay(url);// tapped again while it downloads: still one download, played once
		MainLooper.until("played to its end", () -> unitySent("OnPlayVoiceEnd").size() == 1);

		// the speaker takes each frame only when let go: a clip stopped while held plays no more frames
		for (Runnable stop : new Runnable[] { () -> unity.startPlay(url), () -> unity.stopPlay() }) {
			hold = true;
			writes.set(0);
			unity.startPlay(url);
			// Exactly one write means playback reached its first frame and is held there.
			MainLooper.until("playing", () -> writes.get() == 1);
			stop.run();
			hold = false;
			// settle gives any further writes time to happen before the count is checked.
			MainLooper.settle();
			assertEquals(1, writes.get());
		}
		assertEquals(1, unitySent("OnPlayVoiceEnd").size());// stopped clips do not tell Unity they ended
		// Five plays of one URL, and the test expects one "onDownloadRes" line in the Unity log.
		assertEquals(1, unityLog("onDownloadRes").size());
	}

	@Test
	public void withoutNetworkAtTheEndOfRecordingNothingIsSent() throws Exception {
		unity.startTa();
		MainLooper.until("recording", () -> VoiceRecorder.getInstance().getSentMillis() > 0);
		// With no active network, stopTo runs as if the device were offline.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		unity.stopTo();
		assertNothingSent();
	}

	private void assertNothingSent() throws Exception {
		// Waiting on the recorder and then settling gives a late send time to arrive; only then
		// does a sum of zero show nothing went to Unity or bob.
		MainLooper.until("recorder stopped", () -> VoiceRecorder.getInstance().isStopped());
		MainLooper.settle();
		assertEquals(0, unitySent("OnCaptureSec").size() + unitySent("OnCaptureUrl").size() + bobGot.size());
	}

	/** A clip of one second (50 frames) put on the chat server, as a sent voice message's is. */
	private String upload() throws Exception {
		// 50 frames of 32 bytes, 1600 bytes; each frame starts with the same two bytes and the
		// rest vary with the index.
		byte[] clip = new byte[50 * 32];
		for (int i = 0; i < clip.length; i++) {
			clip[i] = (byte) (i % 32 == 0 ? 0x38 : i % 32 == 1 ? 40 : i * 7);
		}
		UploadRequest request = new UploadRequest();
		request.setData(clip);
		// The URL is read only after get on post's result returns.
		new AndroidHttpQueue(new AndroidBundle(activity)).post(request).get();
		return request.getUrl();
	}

	private static boolean inRoom(TaldelorAPI api) {
		// The user state keeps a list of entered rooms; membership is checked with contains.
		return ((List<?>) api.getUserState("taldelor_entered_rooms")).contains(ROOM);
	}

	/** What Unity's UI_Chat got through UnitySendMessage with that method, in order. */
	private static List<String> unitySent(String method) {
		List<String> got = new ArrayList<String>();
		// A logged call reads "UnitySendMessage UI_Chat.OnCaptureSec(1)"; cutting this prefix and
		// the closing parenthesis leaves "1".
		String call = "UnitySendMessage UI_Chat." + method + "(";
		for (String message : unityLog(call)) {
			got.add(message.substring(call.length(), message.length() - 1));
		}
		return got;
	}

	private static List<String> unityLog(String start) {
		// Every log line under tag "Unity" that starts with the given text, in logging order.
		List<String> got = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			if (item.msg.startsWith(start)) {
				got.add(item.msg);
			}
		}
		return got;
	}
}
