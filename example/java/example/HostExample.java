/*
 * Runs the game's Android-side code under Robolectric in the order Unity would. A plain Activity
 * becomes UnityPlayer.currentActivity and settings are loaded. Then the sign-in and pay bridge,
 * the apk update, the phone tools, room chat and Unity's voice chat run one after another. Each
 * step prints what it sees, and Unity-tagged log lines double as the record of what Unity was
 * sent, which unitySent reads back. Asynchronous work moves on by idling the main looper or by
 * MainLooper.until waits on a condition. Steps share the external storage folder xuanqu/lwts and
 * Robolectric's latest-dialog state.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alterio.autoupdate.AutoUpdate;
import com.alterio.autoupdate.MD5Util;
import com.alterio.common.inface.SDKManager;
import com.alterio.lovedance.commonlibrary.R;
import com.alterio.util.ConstantUtil;
import com.taldelor.Taldelor;
import com.taldelor.TaldelorAPI;
import com.taldelor.TaldelorChatListener;
import com.taldelor.TaldelorLoginListener;
import com.taldelor.TaldelorRoomListener;
import com.taldelor.absl.AndroidBundle;
import com.taldelor.bean.TaldelorMessage;
import com.taldelor.bean.TaldelorRoom;
import com.taldelor.bean.TaldelorTextMessage;
import com.taldelor.bean.TaldelorUser;
import com.taldelor.bean.TaldelorVoiceMessage;
import com.taldelor.media.VoiceRecorder;
import com.unity3d.player.UnityPlayer;
import com.vtcmobile.gamesdk.core.ScoinGameSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.microedition.khronos.opengles.GL10;

import alterio.phone.fixed.PhoneFixed;
import alterio.phone.message.PhoneGLSurfaceView;
import chatserver.ChatServer;
import pelrelin.PelreLinInterface;
import pelrelin.Pelrelin;
import server.UpdateServer;
import support.MainLooper;
import support.ToneMicrophone;

/**
 * Plays Unity's part under Robolectric: makes the game's activity and calls each start as the game
 * would, printing what comes back. Run it with the README's start command; `mvn test` skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

	@Test
	public void run() throws Exception {
		// Sends Robolectric's log output to stdout, so the bridge's "I/Unity: UnitySendMessage"
		// lines appear among the prints; ShadowLog still keeps the items that unitySent searches.
		ShadowLog.stream = System.out;
		// setup() takes the activity through create, start and resume. It must be stored in
		// UnityPlayer.currentActivity before SDKManager.init and pay, which read it from there.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;

		// Settings must be loaded before any getStringValue call; AutoUpdate.start loads them
		// again on its own.
		ConstantUtil.init(activity);
		System.out.println("settings: apiKey=" + ConstantUtil.getStringValue("apiKey")
				+ " TALKINGDATE_KEY=" + ConstantUtil.getStringValue("TALKINGDATE_KEY")
				+ " TALKINGDATE_CHANNEL_NAME=" + ConstantUtil.getStringValue("TALKINGDATE_CHANNEL_NAME"));

		// Sign-in and pay bridge: Unity's calls; what Unity gets is logged as "I/Unity: UnitySendMessage".
		System.out.println("sdk: init, login, pay, change account, invite (10 invited), expandMessage 3 and 7");
		SDKManager.init();
		SDKManager.login();
		// Runs the work that login posted to the main looper, so its results are logged before pay
		// starts.
		shadowOf(Looper.getMainLooper()).idle();
		SDKManager.pay(60, "pack1");
		SDKManager.changeAccount();
		shadowOf(Looper.getMainLooper()).idle();
		// Set before facebookInviter so the invite sees 10 invited people, as the printed label
		// says.
		ScoinGameSDK.invitedPeople = 10;
		Bundle invite = new Bundle();
		invite.putString("DDL_CHANGJING", "stage2");
		SDKManager.facebookInviter(invite);
		SDKManager.expandMessage(3);
		SDKManager.expandMessage(7);
		// Text of the most recent toast shown by the calls above, or null if none was shown.
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

		// Order matters. update leaves xuanqu/lwts in place, and phone writes into lwts/config
		// without creating it, so that folder must already exist when phone runs.
		update(activity);
		phone(activity);
		chat(activity);
		unityVoice();
	}

	/** Voice chat: two users in room 1 of the chat server stand-in, a text message. */
	private static void chat(Activity activity) throws Exception {
		// The chat server listens at the address from the manifest meta-data key taldelor_http,
		// the same bundle the clients read.
		ChatServer.start(new AndroidBundle(activity).getString("taldelor_http"));
		ToneMicrophone.install(true);
		Taldelor.getInstance().init(activity);
		// Keys are "user.method", such as "bob.onReceiveMessage"; the waits below poll this map
		// for the callback they need.
		final Map<String, Object[]> got = new ConcurrentHashMap<String, Object[]>();
		TaldelorAPI alice = chatUser("alice", got), bob = chatUser("bob", got);
		TaldelorRoom room = new TaldelorRoom(1);
		// Each user logs in and waits for isOnline, then enters room 1 and waits for its own
		// onEnterRoom, so both are in the room before alice sends.
		for (TaldelorAPI user : new TaldelorAPI[] { alice, bob }) {
			user.login();
			MainLooper.until("login", () -> user.isOnline());
			user.enterRoom(room);
			MainLooper.until("entered", () -> got.containsKey(user.getUsername() + ".onEnterRoom"));
		}
		TaldelorTextMessage text = new TaldelorTextMessage("1", 0, room, new TaldelorUser("alice"));
		text.setText("hello room");
		alice.sendMessageToTarget(text);
		// Done once bob's listener has recorded onReceiveMessage; the print shows the text and its
		// sender.
		MainLooper.until("text", () -> got.containsKey("bob.onReceiveMessage"));
		alice.logout();
		bob.logout();
		// Waits only for bob's onLogout, the second of the two logouts.
		MainLooper.until("logout", () -> got.containsKey("bob.onLogout"));
	}

	/** Unity's voice chat: alice's game records a clip for room 5617, bob's plays it by the URL Unity got. */
	private static void unityVoice() throws Exception {
		// Called the way Unity calls it. The login is done when the entered-rooms state of the
		// shared PelreLinInterface.api is no longer empty.
		Pelrelin unity = new Pelrelin();
		unity.GotyeaLogin("alice", "", "");
		MainLooper.until("alice in room 5617", () -> !((List<?>) PelreLinInterface.api.getUserState("taldelor_entered_rooms")).isEmpty());
		unity.startTa();
		// Recording runs until VoiceRecorder reports at least 1000 ms sent, so the clip is about a
		// second long.
		MainLooper.until("a second recorded", () -> VoiceRecorder.getInstance().getSentMillis() >= 1000);
		unity.stopTo();
		// The clip's URL reaches Unity as UI_Chat.OnCaptureUrl, found in the log. Alice then logs
		// out so the same Pelrelin can log in as bob.
		MainLooper.until("the clip's URL", () -> unitySent("OnCaptureUrl") != null);
		PelreLinInterface.api.logout();
		unity.GotyeaLogin("bob", "", "");
		// Bob plays back exactly the string Unity was given; OnPlayVoiceEnd marks the end of
		// playback.
		unity.startPlay(unitySent("OnCaptureUrl"));
		MainLooper.until("played", () -> unitySent("OnPlayVoiceEnd") != null);
		PelreLinInterface.api.logout();
	}

	/** The latest message Unity's UI_Chat got with that method, or null. */
	private static String unitySent(String method) {
		// Scans every Unity-tagged log item and keeps the last match, so a repeated message yields
		// its newest argument. For example, "UnitySendMessage UI_Chat.OnPlayVoiceEnd(done)" gives
		// "done": the text between the first '(' and the final character.
		String found = null;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			if (item.msg.startsWith("UnitySendMessage UI_Chat." + method + "(")) {
				found = item.msg.substring(item.msg.indexOf('(') + 1, item.msg.length() - 1);
			}
		}
		return found;
	}

	/** Prints each listener call of the user's; got keeps the arguments of the latest of each kind. */
	private static TaldelorAPI chatUser(final String name, final Map<String, Object[]> got) {
		TaldelorAPI user = Taldelor.getInstance().makeTaldelorAPIForUser(name);
		// One dynamic proxy implements all three listener interfaces, so a single handler logs
		// every callback.
		Object listener = Proxy.newProxyInstance(HostExample.class.getClassLoader(), new Class<?>[] {
				TaldelorLoginListener.class, TaldelorRoomListener.class, TaldelorChatListener.class }, (proxy, method, args) -> {
			// equals, hashCode and toString are answered here so listener lists can hold and
			// compare the proxy: equality is identity, the hash is 0 and the text is the user's
			// name.
			if (method.getDeclaringClass() == Object.class) {
				return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : name;
			}
			List<Object> shown = new ArrayList<Object>();
			// The printed list leaves out the first two arguments, but got keeps them all. This
			// needs every listener method to take at least two arguments.
			for (Object arg : Arrays.copyOfRange(args, 2, args.length)) {
				String from = arg instanceof TaldelorMessage ? " from " + ((TaldelorMessage) arg).getSender().getUsername() : "";
				shown.add(arg instanceof TaldelorTextMessage ? "text \"" + ((TaldelorTextMessage) arg).getText() + "\"" + from
						: arg instanceof TaldelorVoiceMessage ? "voice " + ((TaldelorVoiceMessage) arg).getDuration()
								+ " ms " + ((TaldelorVoiceMessage) arg).getDownloadUrl() + from : arg);
			}
			System.out.println("chat: " + name + " " + method.getName() + " " + shown);
			// A later call of the same kind replaces the earlier entry, so got holds only the
			// latest arguments.
			got.put(name + "." + method.getName(), args);
			// Null is the answer to every listener call, which fits only methods returning void or
			// an object.
			return null;
		});
		// The same proxy is registered for login, room and chat events.
		user.addLoginListener((TaldelorLoginListener) listener);
		user.addRoomListener((TaldelorRoomListener) listener);
		user.addChatListener((TaldelorChatListener) listener);
		return user;
	}

	/** Update: a newer apk on the stand-in update server; Back stops it, the next start resumes. */
	private static void update(final Activity activity) throws Exception {
		// The server answers at the version-file address AutoUpdate reads, and keeps its files in
		// a new temp folder.
		UpdateServer server = new UpdateServer(ConstantUtil.getStringValue("update_version_url"),
				Files.createTempDirectory("update").toFile());
		// 4 << 20 is 4,194,304 bytes. Seed 1 makes the bytes the same on every run, so the MD5
		// printed at the end is stable.
		byte[] apk = new byte[4 << 20];
		new Random(1).nextBytes(apk);
		// The published apk version must be above the installed versionCode; otherwise AutoUpdate
		// closes the splash without downloading.
		server.publish("audition.apk", 2, apk, Files.readAllBytes(new File("src/main/res/drawable/ddl_splash.png").toPath()));
		new File(AutoUpdate.getSDPath(), "xuanqu/lwts").mkdirs();
		server.paceMs = 5;
		final Set<String> seen = new LinkedHashSet<String>();
		AutoUpdate.start(activity);
		// Waits until the splash's bar reaches 10%, so Back lands in the middle of the download.
		MainLooper.until("10%", () -> progress(seen) >= 10);
		// Back cancels the splash dialog, and AutoUpdate's cancel listener calls task.stop().
		ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Downloader names each piece thread "Downloader"; none left alive means every piece has
		// stopped writing.
		MainLooper.until("download threads ended", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getName().equals("Downloader")));
		System.out.println("update: Back at " + seen + ", _config kept: "
				+ new File(AutoUpdate.getSDPath() + "/xuanqu/lwts/config/audition.apk_config").exists());
		// Clears the request log and the seen progress so the prints below show only the resumed
		// run.
		server.requests.clear();
		seen.clear();
		AutoUpdate.start(activity);
		final Intent[] install = new Intent[1];
		// A progress of 0 or more means the splash with its bar is up. The assignment catches the
		// install intent that AutoUpdate starts when it gets message 10000025.
		MainLooper.until("install", () -> progress(seen) >= 0
				&& (install[0] = shadowOf(activity.getApplication()).getNextStartedActivity()) != null);
		File file = new File(install[0].getData().getPath());
		System.out.println("update: resumed, progress seen " + seen);
		System.out.println("update: requests after the resume " + server.requests);
		// The MD5 and the byte-by-byte comparison check that the resumed pieces rebuilt the served
		// apk exactly.
		System.out.println("update: " + file + " " + file.length() + " bytes, MD5 " + MD5Util.getFileMD5String(file)
				+ ", same as served: " + Arrays.equals(apk, Files.readAllBytes(file.toPath())));
		System.out.println("update: install intent " + install[0].getAction() + " " + install[0].getData() + " " + install[0].getType());
		server.stop();
	}

	/** Phone tools: the three list items as the game opens them, then the repair. */
	private static void phone(Activity activity) throws Exception {
		File lwts = new File(AutoUpdate.getSDPath(), "xuanqu/lwts");
		new File(lwts, "Logs").mkdirs();
		Files.write(new File(lwts, "Logs/DebugLog_1.txt").toPath(), "a line of the game's log".getBytes());
		Files.write(new File(lwts, "config/version8.txt").toPath(), "8.2".getBytes());
		// no GPU here: a GL10 stand-in answers the renderer's glGetString calls
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> args[0].equals(GL10.GL_RENDERER) ? "GL10 stand-in"
						: args[0].equals(GL10.GL_VENDOR) ? "host example" : "OpenGL ES 1.0");
		// mRenderer is private, so it is read by reflection. onSurfaceCreated gets a null
		// EGLConfig because no GL surface exists under Robolectric.
		Field renderer = PhoneGLSurfaceView.class.getDeclaredField("mRenderer");
		renderer.setAccessible(true);
		((GLSurfaceView.Renderer) renderer.get(new PhoneGLSurfaceView(activity))).onSurfaceCreated(gl, null);

		// Collects the what of each message PhoneFixed sends to its handler on the main looper.
		final List<Integer> messages = new ArrayList<Integer>();
		PhoneFixed fixed = new PhoneFixed(activity, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				messages.add(msg.what);
			}
		});
		// For items 0 to 2: open the choice list, click the item, then print the dialog that the
		// click opened, which is now the latest AlertDialog.
		for (int item = 0; item < 3; item++) {
			fixed.showChooseOptions();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			System.out.println("phone: dialog \"" + shadowOf(dialog).getTitle() + "\" " + shadowOf(dialog).getMessage());
			// Prints at most 12 lines of each message view the dialog has; 20 lines print as 12
			// plus "(8 more lines)".
			for (int id : new int[] { R.id.fixedalertmessage, R.id.fixedalertmessage1 }) {
				if (dialog.findViewById(id) != null) {
					String[] lines = ((TextView) dialog.findViewById(id)).getText().toString().split("\n");
					System.out.println(String.join("\n", Arrays.copyOf(lines, Math.min(lines.length, 12)))
							+ (lines.length > 12 ? "\n(" + (lines.length - 12) + " more lines)" : ""));
				}
			}
		}
		// The positive button of the last dialog starts the repair, which is done once two handler
		// messages have arrived.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		MainLooper.until("repair", () -> messages.size() == 2);
		System.out.println("phone: repair messages " + messages + ", xuanqu still there: "
				+ new File(AutoUpdate.getSDPath(), "xuanqu").exists());
	}

	/** Notes the splash's progress and sizes in seen when they change; returns the percent. */
	private static int progress(Set<String> seen) {
		Dialog splash = ShadowDialog.getLatestDialog();
		// Returns -1 while no dialog is up or the latest one has no progress bar, so "progress >=
		// 0" means the splash is showing.
		if (splash == null || splash.findViewById(R.id.patch_progress) == null) {
			return -1;
		}
		String sizes = ((TextView) splash.findViewById(R.id.patch_download_text)).getText().toString();
		// Records progress only once the size text is filled. The LinkedHashSet drops repeats and
		// keeps first-seen order.
		if (sizes.length() > 0) {
			seen.add(((TextView) splash.findViewById(R.id.patch_progress_text)).getText() + " " + sizes);
		}
		return ((ProgressBar) splash.findViewById(R.id.patch_progress)).getProgress();
	}
}
