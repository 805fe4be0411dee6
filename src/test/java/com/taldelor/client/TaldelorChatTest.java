/*
 * Runs two chat clients, alice and bob, in one process against a local chat server, and checks
 * each API call by the listener callbacks it produces. Each callback is written as a string into a
 * Calls recorder. Tests wait with MainLooper.until for an exact string such as "enter room 102 1
 * 0", so the string formats in Calls are part of every assertion. setUp starts the server from the
 * bundle's address and copies every audio track write into heard. tearDown logs both clients out
 * and resets the shared recorder, player and server limit, because these outlive a single test.
 * Some tests build a connection handler directly and feed it hand-made packets.
 */
package com.taldelor.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.graphics.Bitmap;

import chatserver.ChatServer;

import com.taldelor.Taldelor;
import com.taldelor.TaldelorAPI;
import com.taldelor.TaldelorChatListener;
import com.taldelor.TaldelorLoginListener;
import com.taldelor.TaldelorProgressListener;
import com.taldelor.TaldelorRoomListener;
import com.taldelor.TaldelorStreamPlayListener;
import com.taldelor.TaldelorUserListener;
import com.taldelor.absl.AndroidBundle;
import com.taldelor.absl.AndroidContext;
import com.taldelor.absl.AndroidHandler;
import com.taldelor.absl.AndroidHttpQueue;
import com.taldelor.bean.TaldelorImageMessage;
import com.taldelor.bean.TaldelorMessage;
import com.taldelor.bean.TaldelorRoom;
import com.taldelor.bean.TaldelorTargetable;
import com.taldelor.bean.TaldelorTextMessage;
import com.taldelor.bean.TaldelorUser;
import com.taldelor.bean.TaldelorVoiceMessage;
import com.taldelor.media.VoicePlayer;
import com.taldelor.media.VoiceRecorder;
import com.taldelor.media.WhineMode;
import com.taldelor.net.packet.RoomMessageNotify;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import support.MainLooper;
import support.ToneMicrophone;

/** The chat client through Taldelor against the chat server stand-in: each call, then its rules. */
@RunWith(RobolectricTestRunner.class)
public class TaldelorChatTest {
	/**
	 * Room 5 is shared by most tests, and session() treats it as the only entered room.
	 */
	private static final TaldelorRoom ROOM = new TaldelorRoom(5);
	/**
	 * Holds every client made, so tearDown can log each one out.
	 */
	private final List<TaldelorAPI> clients = new ArrayList<TaldelorAPI>();
	/**
	 * Collects all audio written to any audio track in the process. The live talk test measures
	 * what bob hears by its size.
	 */
	private final ByteArrayOutputStream heard = new ByteArrayOutputStream();
	private ChatServer server;
	private AndroidBundle bundle;
	private TaldelorAPI alice, bob;
	private final Calls a = new Calls(), b = new Calls();

	@Before
	public void setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		bundle = new AndroidBundle(app);
		server = ChatServer.start(bundle.getString("taldelor_http"));
		Taldelor.getInstance().init(app);
		ToneMicrophone.install(true);
		// Collects playback from every track, since both clients play within the same process.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> heard.write(data, 0, data.length));
		alice = client("alice", a);
		bob = client("bob", b);
	}

	@After
	public void tearDown() throws Exception {
		for (TaldelorAPI client : clients) {
			client.logout();
		}
		// the ended connections stop the shared player: let that happen before the next test
		MainLooper.until("logged out", () -> a.count("login 0") == a.count("logout 0") && b.count("login 0") == b.count("logout 0"));
		// Stops any recording a test left running. Tests wait for the recorder to be stopped
		// before starting a new talk.
		VoiceRecorder.getInstance().stop();
		MainLooper.until("recorder stopped", () -> VoiceRecorder.getInstance().isStopped());
		// The player is shared by every client, so pause and mute states a test set must be undone
		// here.
		VoicePlayer.getInstance().setPaused(false);
		VoicePlayer.getInstance().setMuted(false);
		// Restores the server to no limit after refusedMicAndServerEndedTalk lowered it to 200 ms.
		server.maxTalkMillis = Long.MAX_VALUE;
	}

	private TaldelorAPI client(String name, Calls calls) {
		// One Calls object serves as all four listeners, so its list shows the order of login,
		// room, chat and user events together.
		TaldelorAPI client = Taldelor.getInstance().makeTaldelorAPIForUser(name);
		client.addLoginListener(calls);
		client.addRoomListener(calls);
		client.addChatListener(calls);
		client.addUserListener(calls);
		clients.add(client);
		return client;
	}

	private static void until(Calls calls, String call) throws Exception {
		// Matches the whole callback string exactly. The list goes into the message so that a
		// timeout shows what did arrive.
		MainLooper.until(call + " in " + calls.list, () -> calls.list.contains(call));
	}

	/** Both logged in and in the room. */
	private void enter(TaldelorRoom room) throws Exception {
		// alice goes first, then bob, each waiting for its own login and room entry, so both are
		// in the room before the test sends anything.
		for (TaldelorAPI client : new TaldelorAPI[] {alice, bob}) {
			Calls calls = client == alice ? a : b;
			client.login();
			until(calls, "login 0");
			client.enterRoom(room);
			// A prefix match, because the lastMessageId in the callback depends on what was sent
			// earlier.
			MainLooper.until("entered", () -> calls.list.stream().anyMatch(c -> c.startsWith("enter " + room)));
		}
	}

	private TaldelorTextMessage text(TaldelorTargetable to, String text) {
		// The sender is always alice, whichever client sends the message.
		TaldelorTextMessage message = new TaldelorTextMessage("t", 0, to, new TaldelorUser("alice"));
		message.setText(text);
		return message;
	}

	@Test
	public void loginLogoutAndLostConnectionLeavesRooms() throws Exception {
		assertFalse(alice.isOnline());
		enter(ROOM);
		assertTrue(alice.isOnline());
		alice.logout();
		until(a, "logout 0");
		// Logging out also reports leaving room 5, with code 0.
		until(a, "leave room 5 0");
		assertFalse(alice.isOnline());
		MainLooper.settle(); // the ended connection lets go of the session first
		alice.login();
		// Needs a login 0 after the first logout 0. The earlier login comes before the logout, so
		// the last index must be beyond it.
		MainLooper.until("second login", () -> a.list.lastIndexOf("login 0") > a.list.indexOf("logout 0"));
		assertTrue(alice.isOnline());
	}

	@Test
	public void enterGivesLastMessageIdAndLeaveStopsPlayback() throws Exception {
		TaldelorRoom room = new TaldelorRoom(102);
		enter(room);
		alice.sendMessageToTarget(text(room, "one"));
		until(a, "send 0");
		bob.enterRoom(room);
		// bob enters room 102 again. After the one message, its last id is 1, and the room still
		// appears only once in the entered list.
		until(b, "enter room 102 1 0");
		assertEquals(Arrays.asList(room), bob.getUserState("taldelor_entered_rooms"));
		TaldelorRoom room10 = new TaldelorRoom(10);
		bob.enterRoom(room10);
		// Room 10 has had no messages, so its last id is 0.
		until(b, "enter room 10 0 0");
		assertTrue(alice.startTalkTo(room, WhineMode.DEFAULT, true, 10000));
		until(b, "voice user alice");
		// leaving room 10 leaves room 102's talk playing
		bob.leaveRoom(room10);
		until(b, "leave room 10 0");
		// settle gives an early voiceEnd time to arrive before the check that none did.
		MainLooper.settle();
		assertFalse(b.list.contains("voiceEnd user alice"));
		bob.leaveRoom(room);
		until(b, "leave room 102 0");
		until(b, "voiceEnd user alice");
		// After leaving both rooms, the entered list is empty.
		assertEquals(Arrays.asList(), bob.getUserState("taldelor_entered_rooms"));
	}

	@Test
	public void textToRoomAndToUser() throws Exception {
		TaldelorRoom room = new TaldelorRoom(103);
		enter(room);
		alice.sendMessageToTarget(text(room, "hello room"));
		until(a, "send 0");
		until(b, "receive user alice hello room");
		// A received message carries a server record id above 0.
		assertTrue(b.last("receive").getRecordID() > 0);
		alice.sendMessageToTarget(text(new TaldelorUser("bob"), "hello bob"));
		// Counts instead of using until, because the first send 0 is already in the list.
		MainLooper.until("two sent", () -> a.count("send 0") == 2);
		until(b, "receive user alice hello bob");
	}

	@Test
	public void imageToRoomIsUploadedWithThumbnail() throws Exception {
		TaldelorRoom room = new TaldelorRoom(104);
		enter(room);
		TaldelorImageMessage image = new TaldelorImageMessage("i", 0, room, new TaldelorUser("alice"));
		byte[] data = new byte[50000], thumb = new byte[300];
		Arrays.fill(data, (byte) 7);
		Arrays.fill(thumb, (byte) 3);
		image.setImageData(data);
		image.setThumbnailData(thumb);
		alice.sendMessageToTarget(image);
		// Non-text messages show text null in the callback string.
		until(b, "receive user alice null");
		TaldelorImageMessage got = (TaldelorImageMessage) b.last("receive");
		assertArrayEquals(thumb, got.getThumbnailData());
		// Only the thumbnail arrives inline; the full data is fetched from the download URL.
		assertArrayEquals(data, fetch(got.getDownloadUrl()));
		// without a thumbnail, to the room and to bob: each goes out with an empty one
		for (TaldelorTargetable to : new TaldelorTargetable[] { room, new TaldelorUser("bob") }) {
			TaldelorImageMessage bare = new TaldelorImageMessage("i", 0, to, new TaldelorUser("alice"));
			bare.setImageData(data);
			alice.sendMessageToTarget(bare);
		}
		// The one image received earlier plus the two bare ones makes 3.
		MainLooper.until("both bare images", () -> b.count("receive user alice null") == 3);
		// A missing thumbnail arrives as an empty array.
		assertEquals(0, ((TaldelorImageMessage) b.last("receive")).getThumbnailData().length);
	}

	private static byte[] fetch(String url) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (java.io.InputStream in = new URL(url).openStream()) {
			// Reads one byte at a time until read returns -1 at the end of the stream.
			for (int c; (c = in.read()) >= 0;) {
				out.write(c);
			}
		}
		return out.toByteArray();
	}

	@Test
	public void voiceMessageToUserIsRecordedUploadedAndReceived() throws Exception {
		enter(ROOM);
		TaldelorUser to = new TaldelorUser("bob");
		assertTrue(alice.startTalkTo(to, WhineMode.DEFAULT, false, 10000));
		until(a, "startTalk user bob false");
		// Records for about 300 ms, so the stopped talk has data and a duration above 0.
		Thread.sleep(300);
		alice.stopTalk();
		until(a, "stopTalk user bob 0");
		// The talk's result comes back in the stopTalk callback as a voice message, which is then
		// sent like any other message.
		TaldelorVoiceMessage voice = (TaldelorVoiceMessage) a.last("stopTalk");
		assertTrue(voice.getDuration() > 0 && voice.getVoiceData().size() > 0);
		alice.sendMessageToTarget(voice);
		until(a, "send 0");
		until(b, "receive user alice null");
		TaldelorVoiceMessage got = (TaldelorVoiceMessage) b.last("receive");
		// The received duration is rounded down to a multiple of 20; for example, 317 becomes 300.
		assertEquals(voice.getDuration() / 20 * 20, got.getDuration());
		assertArrayEquals(voice.getVoiceData().toByteArray(), fetch(got.getDownloadUrl()));
		// the most a talk may last ends it too
		assertTrue(alice.startTalkTo(to, WhineMode.DEFAULT, false, 200));
		MainLooper.until("ended by its length", () -> a.count("stopTalk user bob 0") == 2);
		// The talk stops itself at its 200 ms limit and reports exactly that duration.
		assertEquals(200, ((TaldelorVoiceMessage) a.last("stopTalk")).getDuration());
	}

	@Test
	public void liveTalkIsHeardByTheRoom() throws Exception {
		enter(ROOM);
		assertTrue(alice.startTalkTo(ROOM, WhineMode.DEFAULT, true, 10000));
		until(a, "startTalk room 5 true");
		until(b, "voice user alice");
		// both users share this process's player, which alice's recording pauses; bob's own would not be
		VoicePlayer.getInstance().setPaused(false);
		MainLooper.until("bob hears", () -> heard.size() > 3200);
		bob.setMute(true);
		MainLooper.settle();
		int muted = heard.size();
		MainLooper.settle();
		// Two settles leave the size unchanged, so nothing more plays while bob is muted.
		assertEquals(muted, heard.size());
		bob.setMute(false);
		// Unmuting makes output grow past the muted size again.
		MainLooper.until("bob hears again", () -> heard.size() > muted);
		alice.stopTalk();
		until(a, "stopTalk room 5 0");
		// Ending alice's talk also ends bob's playback.
		until(b, "voiceEnd user alice");
	}

	@Test
	public void refusedMicAndServerEndedTalk() throws Exception {
		enter(ROOM);
		// not in that room: the server refuses (0x21, given as 400)
		assertTrue(bob.startTalkTo(new TaldelorRoom(999), WhineMode.DEFAULT, true, 10000));
		until(b, "stopTalk room 999 400");
		// The server now cuts any talk after 200 ms and reports the cut to the talker as 504.
		server.maxTalkMillis = 200;
		assertTrue(alice.startTalkTo(ROOM, WhineMode.DEFAULT, true, 10000));
		until(a, "stopTalk room 5 504");
		until(b, "voiceEnd user alice");
		// a later talk that ends at its most length is a normal stop
		MainLooper.until("recorder stopped", () -> VoiceRecorder.getInstance().isStopped());
		// This talk goes to a user. Its own 200 ms limit ends it with code 0, even though the
		// server limit is still 200 ms.
		assertTrue(alice.startTalkTo(new TaldelorUser("bob"), WhineMode.DEFAULT, false, 200));
		until(a, "stopTalk user bob 0");
	}

	@Test
	public void downloadWithProgressAndStreamPlay() throws Exception {
		enter(ROOM);
		TaldelorImageMessage upload = new TaldelorImageMessage("i", 0, ROOM, new TaldelorUser("alice"));
		// 13 × 400 = 5200 bytes, the total that the last progress call reports.
		byte[] frames = new byte[13 * 400];
		upload.setImageData(frames);
		upload.setThumbnailData(new byte[1]);
		alice.sendMessageToTarget(upload);
		until(a, "send 0");
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip");
		ByteArrayOutputStream chunks = new ByteArrayOutputStream();
		List<String> calls = new CopyOnWriteArrayList<String>();
		// Each progress call passes a slice of the buffer; writing the slices in order rebuilds
		// the file.
		bob.downloadRes(upload.getDownloadUrl(), file.getPath(), new TaldelorProgressListener() {
			public void onProgressUpdate(String k, String l, String url, String path, long total, long done, byte[] buffer, int offset, int size) {
				chunks.write(buffer, offset, size);
				calls.add("progress " + done + "/" + total);
			}

			public void onDownloadRes(String k, String l, String url, String path, int code) {
				calls.add("done " + code);
			}
		}).get();
		assertEquals("done 0", calls.get(calls.size() - 1));
		assertEquals("progress 5200/5200", calls.get(calls.size() - 2));
		assertArrayEquals(frames, chunks.toByteArray());
		assertArrayEquals(frames, Files.readAllBytes(file.toPath()));
		// Plays the same bytes as a stream. calls already holds the download entries, so the check
		// starts at the first start.
		bob.startPlayStream(new ByteArrayInputStream(frames), new TaldelorStreamPlayListener() {
			public void onPlayStart() {
				calls.add("start");
			}

			public void onPlaying(float volume) {
				calls.add("playing");
			}

			public void onPlayStop() {
				calls.add("stop");
			}
		});
		MainLooper.until("stream played", () -> calls.contains("stop"));
		// start must come first, followed directly by playing.
		assertEquals(Arrays.asList("start", "playing"), calls.subList(calls.indexOf("start"), calls.indexOf("start") + 2));
	}

	@Test
	public void roomListPageStartsAtSixteenTimesItsIndex() throws Exception {
		alice.getRoomList(1);
		until(a, "rooms 1 0");
		List<Long> ids = new ArrayList<Long>();
		// values keeps the room list from the last rooms callback.
		for (TaldelorRoom room : (List<TaldelorRoom>) a.values.get("rooms")) {
			ids.add(room.getRoomID());
		}
		assertEquals(16, ids.size());
		// Page 1 holds ids 16 × 1 + 1 = 17 through 16 × 1 + 16 = 32.
		assertEquals(17L, (long) ids.get(0));
		assertEquals(32L, (long) ids.get(15));
	}

	@Test
	public void roomUserList() throws Exception {
		TaldelorRoom room = new TaldelorRoom(109);
		enter(room);
		alice.getRoomUserList(room, 0);
		// Both users in order, written in the list's toString form.
		until(a, "users room 109 0 [user alice, user bob] 0");
	}

	@Test
	public void modifiedUserInfoIsWhatOthersGet() throws Exception {
		TaldelorUser self = new TaldelorUser("alice");
		self.setNickname("Alice A.");
		// A 4 × 4 bitmap is uploaded as the avatar, and bob later gets back a non-empty avatar.
		alice.modifyUserInfo(self, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		until(a, "modified user alice 0");
		bob.getUserInfo(new TaldelorUser("alice"));
		until(b, "user user alice 0");
		TaldelorUser got = (TaldelorUser) b.values.get("user");
		assertEquals("Alice A.", got.getNickname());
		assertTrue(got.getAvatar().length > 0);
	}

	@Test
	public void reportedSenderIsGagged() throws Exception {
		TaldelorRoom room = new TaldelorRoom(111);
		enter(room);
		alice.sendMessageToTarget(text(room, "rude"));
		until(b, "receive user alice rude");
		// bob reports alice over the message he received from her.
		bob.report(new TaldelorUser("alice"), 1, "rude words", b.last("receive"));
		until(b, "report user alice 0");
		// Both the gagged user and the reporter are told of the gag in room 111, with duration
		// 600.
		until(a, "gagged user alice true room 111 600");
		until(b, "gagged user alice true room 111 600");
	}

	@Test
	public void historyOfARoom() throws Exception {
		TaldelorRoom room = new TaldelorRoom(112);
		enter(room);
		for (String text : new String[] {"m1", "m2", "m3"}) {
			alice.sendMessageToTarget(text(room, text));
		}
		MainLooper.until("three sent", () -> a.count("send 0") == 3);
		// From id 2 inclusive gives m1 and m2; from 0 exclusive gives none.
		bob.getHistoryMessage(room, 2, 10, true);
		until(b, "history 2 true [m1, m2] 0");
		bob.getHistoryMessage(room, 0, 10, false);
		until(b, "history 0 false [] 0");
	}

	@Test
	public void selfUserIdStateIsTheUsername() throws Exception {
		enter(ROOM);
		assertEquals("alice", alice.getUserState("taldelor_self_userid"));
	}

	@Test
	public void offlineRequestsGive304() throws Exception {
		TaldelorRoom room = new TaldelorRoom(120);
		alice.enterRoom(room);
		// Without a login, each call still reports through its listener, with code 304.
		until(a, "enter room 120 0 304");
		alice.sendMessageToTarget(text(room, "x"));
		alice.sendMessageToTarget(text(new TaldelorUser("bob"), "y"));
		MainLooper.until("two 304s", () -> a.count("send 304") == 2);
		alice.getRoomUserList(room, 0);
		until(a, "users room 120 0 [] 304");
		// startTalkTo returns true even when offline; the failure arrives as a stopTalk with code
		// 304.
		assertTrue(alice.startTalkTo(room, WhineMode.DEFAULT, true, 1000));
		until(a, "stopTalk room 120 304");
	}

	/** A session of its own, in room 5, whose packets the test makes and reads. */
	private ConnectionEventHandler session() {
		// Only room 5 counts as entered, so notices for any other room are dropped.
		Hashtable<Long, TaldelorRoom> rooms = new Hashtable<Long, TaldelorRoom>();
		rooms.put(5L, ROOM);
		// bob's recorder is the only chat listener; the other listener lists start empty.
		ArrayList<TaldelorChatListener> chat = new ArrayList<TaldelorChatListener>(Arrays.asList(b));
		// bob's API object is cast to ChatClient so it can serve as the handler's client.
		return new ConnectionEventHandler(new AndroidContext(RuntimeEnvironment.getApplication()), (ChatClient) bob,
				bundle, rooms, new ArrayList<>(), new ArrayList<>(), chat, new ArrayList<>(), new ArrayList<>(),
				new AndroidHttpQueue(bundle), new AndroidHandler());
	}

	private static RoomMessageNotify notice(long room, int type, byte[] payload) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		// The field order must match RoomMessageNotify.read: room, sender, type, two longs,
		// payload length, then the payload.
		data.writeLong(room);
		data.writeUTF("alice");
		data.writeByte(type);
		data.writeLong(1);
		data.writeLong(1);
		data.writeInt(payload.length);
		data.write(payload);
		RoomMessageNotify notice = new RoomMessageNotify();
		// Parsed by the packet's own reader, so the notice is built the same way the reader builds
		// one.
		notice.read(new DataInputStream(new ByteArrayInputStream(out.toByteArray())));
		return notice;
	}

	@Test
	public void roomMessageOfARoomNotEnteredIsDropped() throws Exception {
		ConnectionEventHandler session = session();
		// A type 0 payload arrives as text, so y shows up as the received text.
		session.handlePacket(notice(6, 0, "x".getBytes()));
		session.handlePacket(notice(5, 0, "y".getBytes()));
		until(b, "receive user alice y");
		// Room 6 is not in the session's room table, so x never reaches bob.
		assertFalse(b.list.contains("receive user alice x"));
	}

	private static void expect(Class<? extends Exception> type, Runnable call) {
		try {
			call.run();
			// fail throws an AssertionError, which the catch below does not take, so a call that
			// throws nothing fails the test.
			fail("no " + type.getSimpleName());
		} catch (Exception e) {
			// Requires the exact class; a subclass does not match.
			assertEquals(type, e.getClass());
		}
	}

	@Test
	public void argumentChecksOfReportEnterRoomAndRoomUserList() {
		TaldelorUser target = new TaldelorUser("alice");
		expect(NullPointerException.class, () -> alice.report(target, 0, "r", null));
		// A message addressed to a user gives UnsupportedOperationException, while messages
		// addressed to a room pass this check in the lines below.
		expect(UnsupportedOperationException.class, () -> alice.report(target, 0, "r", text(target, "x")));
		TaldelorTextMessage noSender = new TaldelorTextMessage("t", 0, ROOM, null);
		// A message with no sender gives IllegalArgumentException.
		expect(IllegalArgumentException.class, () -> alice.report(target, 0, "r", noSender));
		// Reporting carol over a message sent by alice gives IllegalArgumentException.
		expect(IllegalArgumentException.class, () -> alice.report(new TaldelorUser("carol"), 0, "r", text(ROOM, "x")));
		expect(InvalidParameterException.class, () -> alice.enterRoom(null));
		// A negative room id is rejected the same way as a null room.
		expect(InvalidParameterException.class, () -> alice.enterRoom(new TaldelorRoom(-1)));
		expect(IllegalArgumentException.class, () -> alice.getRoomUserList(null, 0));
		// A null room and a negative page are both rejected.
		expect(IllegalArgumentException.class, () -> alice.getRoomUserList(ROOM, -1));
	}

	/** Every listener call, as text; the last value of each kind. */
	private static final class Calls implements TaldelorLoginListener, TaldelorRoomListener, TaldelorChatListener,
			TaldelorUserListener {
		/**
		 * Copy-on-write, so a stream over the list inside a wait condition is not disturbed by
		 * callbacks adding to it.
		 */
		final List<String> list = new CopyOnWriteArrayList<String>();
		final Map<String, Object> values = new ConcurrentHashMap<String, Object>();

		/**
		 * Each value is stored under the call's first word, so "receive user alice hi" is stored
		 * under receive. null values are skipped, since ConcurrentHashMap refuses them.
		 */
		private void add(String call, Object value) {
			if (value != null) {
				values.put(call.split(" ")[0], value);
			}
			list.add(call);
		}

		/**
		 * Counts only calls whose whole string matches.
		 */
		int count(String call) {
			return (int) list.stream().filter(call::equals).count();
		}

		/**
		 * Casts the stored value, so use it only for kinds whose value is a message: send, receive
		 * and stopTalk.
		 */
		TaldelorMessage last(String kind) {
			return (TaldelorMessage) values.get(kind);
		}

		public void onLogin(String k, String l, int code) {
			add("login " + code, null);
		}

		public void onLogout(String k, String l, int code) {
			add("logout " + code, null);
		}

		public void onEnterRoom(String k, String l, TaldelorRoom room, long lastMessageId, int code) {
			add("enter " + room + " " + lastMessageId + " " + code, null);
		}

		public void onLeaveRoom(String k, String l, TaldelorRoom room, int code) {
			add("leave " + room + " " + code, null);
		}

		public void onGetRoomList(String k, String l, int page, List<TaldelorRoom> rooms, int code) {
			add("rooms " + page + " " + code, rooms);
		}

		public void onGetRoomUserList(String k, String l, TaldelorRoom room, int page, List<TaldelorUser> users, int code) {
			add("users " + room + " " + page + " " + users + " " + code, null);
		}

		public void onSendMessage(String k, String l, TaldelorMessage message, int code) {
			add("send " + code, message);
		}

		public void onReceiveMessage(String k, String l, TaldelorMessage message) {
			// Non-text messages give null text, so image and voice receipts read as "receive user
			// alice null".
			String text = message instanceof TaldelorTextMessage ? ((TaldelorTextMessage) message).getText() : null;
			add("receive " + message.getSender() + " " + text, message);
		}

		public void onReceiveVoiceMessage(String k, String l, TaldelorTargetable sender, TaldelorTargetable receiver) {
			add("voice " + sender, null);
		}

		public void onVoiceMessageEnd(String k, String l, TaldelorTargetable sender, TaldelorTargetable receiver) {
			add("voiceEnd " + sender, null);
		}

		public void onStartTalkTo(String k, String l, TaldelorTargetable to, WhineMode mode, boolean toRoom) {
			add("startTalk " + to + " " + toRoom, null);
		}

		public void onStopTalkTo(String k, String l, TaldelorTargetable to, WhineMode mode, boolean toRoom,
				TaldelorVoiceMessage message, long duration, int code) {
			add("stopTalk " + to + " " + code, message);
		}

		public void onGetHistoryMessages(String k, String l, TaldelorTargetable target, long from,
				List<TaldelorMessage> messages, boolean inclusive, int code) {
			// Casts each message to text; the history test sends only text messages.
			List<String> texts = new ArrayList<String>();
			for (TaldelorMessage message : messages) {
				texts.add(((TaldelorTextMessage) message).getText());
			}
			add("history " + from + " " + inclusive + " " + texts + " " + code, null);
		}

		public void onGetUser(String k, String l, TaldelorUser user, int code) {
			add("user " + user + " " + code, user);
		}

		public void onModifyUser(String k, String l, TaldelorUser user, int code) {
			add("modified " + user + " " + code, null);
		}

		public void onReport(String k, String l, TaldelorUser user, int code) {
			add("report " + user + " " + code, null);
		}

		public void onGagged(String k, String l, TaldelorUser user, boolean gagged, TaldelorRoom room, long duration) {
			add("gagged " + user + " " + gagged + " " + room + " " + duration, null);
		}
	}
}
