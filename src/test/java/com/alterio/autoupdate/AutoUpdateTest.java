/*
 * Drives the auto-updater end to end under Robolectric against a local update server that
 * publishes a versioned apk and splash pictures and records each request line. Each test starts
 * the updater on a fresh activity, then polls until an install intent, a dialog tip or a pager
 * count appears, and checks the saved file, its piece record and the requests made. setUp must run
 * ConstantUtil.init before building the server, because the server's URL comes from those
 * constants. tearDown stops the server after every test. Smaller tests cover the delete filter,
 * the download task's progress message, and the emptiness and trim helpers.
 */
package com.alterio.autoupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alterio.lovedance.commonlibrary.R;
import com.alterio.util.CommonUtils;
import com.alterio.util.ConstantUtil;
import com.alterio.util.PreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import server.UpdateServer;
import support.MainLooper;

@RunWith(RobolectricTestRunner.class)
public class AutoUpdateTest {
	/**
	 * A new temporary folder for each test is the server's file root, so published and deleted
	 * files do not carry over between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Activity activity;
	private UpdateServer server;
	/**
	 * The path where the updater writes the apk. Its piece record sits beside it with the suffix
	 * _config, and the download tests check both files.
	 */
	private String save;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		ConstantUtil.init(activity);
		server = new UpdateServer(ConstantUtil.getStringValue("update_version_url"), folder.getRoot());
		new File(AutoUpdate.getSDPath(), "xuanqu/lwts").mkdirs();// the game's data folder
		save = AutoUpdate.getSDPath() + "/xuanqu/lwts/config/audition.apk";
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	@Test
	public void newerApkIsDownloadedInThreeRangesAndHandedOnToInstall() throws Exception {
		// 300000 bytes split into three 100000-byte ranges: 0-99999, 100000-199999 and
		// 200000-299999, with inclusive ends as in an HTTP Range header.
		byte[] apk = bytes(300000);
		server.publish("audition.apk", 2, apk);
		AutoUpdate.start(activity);
		Intent install = installIntent();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(save, install.getData().getPath());
		assertArrayEquals(apk, Files.readAllBytes(new File(save).toPath()));
		// The piece record is removed once the whole apk is in place, so its absence marks a
		// finished download.
		assertFalse(new File(save + "_config").exists());
		// Compared as sets, so the order in which the ranges were requested does not matter.
		assertEquals(new HashSet<String>(Arrays.asList("GET /audition.apk bytes=0-99999",
				"GET /audition.apk bytes=100000-199999", "GET /audition.apk bytes=200000-299999")), apkGets());
		assertEquals("100%", text(R.id.patch_progress_text));
		// 300000 / 1024 = 292.96875, shown with two decimals as 292.97KB for both the done and the
		// total parts.
		assertEquals("292.97KB/292.97KB", text(R.id.patch_download_text));
		assertEquals("1", PreferencesUtil.get("ksxz"));
		assertEquals("1", PreferencesUtil.get("wcxz"));
	}

	@Test
	public void stoppedDownloadResumesWithOnlyTheMissingBytesAndBadPicturesAreNotShown() throws Exception {
		// 8 MiB, with the server pacing its responses, so the download is still running when the
		// back key arrives.
		byte[] apk = bytes(8 << 20);
		// The two extra arrays become pic1 and pic2 under splash/, each with the digest it had
		// when published.
		server.publish("audition.apk", 2, apk, bytes(100), bytes(200));
		server.put("splash/pic2.png", bytes(201));// no longer matches its MD5
		server.paceMs = 5;
		AutoUpdate.start(activity);
		// Waits for any progress on the splash dialog, so the stop comes after some bytes are
		// saved.
		MainLooper.until("some progress", () -> ShadowDialog.getLatestDialog() != null
				&& ((ProgressBar) ShadowDialog.getLatestDialog().findViewById(R.id.patch_progress)).getProgress() > 0);
		Dialog splash = ShadowDialog.getLatestDialog();
		// Back on the splash dialog stops the download. The wait below then checks that every
		// thread named Downloader has ended.
		splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		MainLooper.until("download threads ended", () -> {
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (t.getName().equals("Downloader")) {
					return false;
				}
			}
			return true;
		});
		final ViewPager pager = (ViewPager) splash.findViewById(R.id.patch_viewpager);
		MainLooper.until("splash and pic1", () -> pager.getAdapter().getCount() == 2);
		// settle lets any pending pager update run. A count still at 2 afterwards shows that pic2,
		// whose content changed, was left out rather than still on its way.
		MainLooper.settle();
		assertEquals(2, pager.getAdapter().getCount());

		Set<String> missing = new HashSet<String>();
		long have = 0;
		// Each piece has start, end (inclusive) and pos, the next byte to fetch. For example, a
		// piece 0-99999 at pos 40000 holds 40000 bytes and still needs bytes=40000-99999. A pos of
		// end + 1 means the piece is complete.
		NodeList pieces = ConfigFactory.loadConfig(save + "_config").getPieces();
		for (int i = 0; i < pieces.getLength(); i++) {
			Element p = (Element) pieces.item(i);
			long pos = Long.parseLong(p.getAttribute("pos"));
			have += pos - Long.parseLong(p.getAttribute("start"));
			if (pos <= Long.parseLong(p.getAttribute("end"))) {
				missing.add("GET /audition.apk bytes=" + pos + "-" + p.getAttribute("end"));
			}
		}
		// Both bounds matter: 0 would mean no data arrived before the stop, and the full length
		// would leave nothing to resume.
		assertTrue("stopped midway: " + have, have > 0 && have < apk.length);
		// Cleared so that apkGets below sees only the requests from the resumed run.
		server.requests.clear();
		AutoUpdate.start(activity);
		installIntent();
		// The resumed run asks for exactly the open ranges and none of the bytes already saved.
		assertEquals(missing, apkGets());
		assertArrayEquals(apk, Files.readAllBytes(new File(save).toPath()));
	}

	@Test
	public void noNetworkAndBadUrlShowTheirTips() throws Exception {
		server.publish("audition.apk", 2, bytes(1000));
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network, the updater shows its no-network tip.
		shadowOf(cm).setActiveNetworkInfo(null);
		AutoUpdate.start(activity);
		MainLooper.until("no network tip", () -> "网络未连接，请检查网络".equals(tip()));
		shadowOf(cm).setActiveNetworkInfo(network);
		// A name without an extension leads the updater to its download error tip.
		server.publish("apk", 2, bytes(1000));
		AutoUpdate.start(activity);
		MainLooper.until("bad url tip", () -> activity.getString(R.string.ddl_down_error).equals(tip()));
		// an apk url that answers 404
		server.publish("gone.apk", 2, bytes(1000));
		// Deleting the file after publishing keeps the version entry, but the apk request then
		// fails.
		new File(folder.getRoot(), "gone.apk").delete();
		Dialog shown = ShadowDialog.getLatestDialog();
		AutoUpdate.start(activity);
		// This tip has the same text as the previous one, so the wait also requires a dialog other
		// than the one already shown.
		MainLooper.until("404 tip", () -> ShadowDialog.getLatestDialog() != shown
				&& activity.getString(R.string.ddl_down_error).equals(tip()));
		// A failed download leaves no piece record to resume from.
		assertFalse(new File(AutoUpdate.getSDPath() + "/xuanqu/lwts/config/gone.apk_config").exists());
	}

	@Test
	public void aVerifiedPictureJoinsThePagerOnTheMainThread() throws Exception {
		byte[] pic = bytes(100);
		File file = folder.newFile();
		Files.write(file.toPath(), pic);
		server.put("splash/pic1.png", pic);
		server.paceMs = 300;// the picture comes once the splash is up
		// Sets the updater's static activity and config by hand, so the splash dialog runs without
		// a version check.
		AutoUpdate.activity = activity;
		AutoUpdate.config = new XMLConfig();
		AutoUpdate.config.picurl = ConstantUtil.getStringValue("update_version_url").replaceFirst("[^/]*$", "splash/");
		// The digest at index 1 is that of the served picture's own bytes, so the picture passes
		// the check.
		AutoUpdate.config.md5Pic = new String[] { null, MD5Util.getFileMD5String(file) };
		WelcomeLoadingView view = new WelcomeLoadingView(activity);
		view.initDialog();
		view.myDialogShow();
		// Runs the dialog's startup messages, which leaves the pager with only the splash page.
		shadowOf(Looper.getMainLooper()).idle();
		final ViewPager pager = (ViewPager) ShadowDialog.getLatestDialog().findViewById(R.id.patch_viewpager);
		// the list the pager reads changes only when the main thread takes the picture's message
		for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(10);
		}
		// The loop ends once a message is waiting on the main looper, or after 1000 × 10 ms = 10
		// s. The picture has arrived, but the pager still counts only the splash page until the
		// main thread handles that message.
		assertEquals(1, pager.getAdapter().getCount());
		MainLooper.until("picture shown", () -> pager.getAdapter().getCount() == 2);
	}

	@Test
	public void deleteFiltersTakeAStarAtEitherEndOfThePattern() {
		// The star-prefixed pattern must end the name just before the suffix: res_old.zip matches,
		// res_new.zip does not.
		assertTrue(new DelFileFilter("*_old", ".zip", 5).accept(null, "res_old.zip"));
		assertFalse(new DelFileFilter("*_old", ".zip", 5).accept(null, "res_new.zip"));
		// A trailing star matches on the start of the name: res2.zip begins with res, all.zip does
		// not.
		assertTrue(new DelFileFilter("res*", ".zip", 6).accept(null, "res2.zip"));
		assertFalse(new DelFileFilter("res*", ".zip", 6).accept(null, "all.zip"));
	}

	@Test
	public void unknownTotalSendsNoProgressAndEmptinessRules() {
		DownloadTask task = new DownloadTask(1, "http://127.0.0.1/a.apk");
		task.mHandler = new Handler(Looper.getMainLooper());
		task.update();// total unknown: nothing sent
		assertFalse(task.mHandler.hasMessages(10000024));

		// Empty means null, the empty string or an empty collection. A blank string, a non-empty
		// list or any other object counts as not empty.
		assertTrue(CommonUtils.isEmpty(null) && CommonUtils.isEmpty("") && CommonUtils.isEmpty(new ArrayList<String>()));
		assertFalse(CommonUtils.isEmpty(" ") || CommonUtils.isEmpty(Arrays.asList(1)) || CommonUtils.isEmpty(new Object()));
		assertNull(CommonUtils.trimString(null));
		assertEquals("", CommonUtils.trimString(""));
		// Only the ends are trimmed and inner spaces stay. null passes through as null.
		assertEquals("a b", CommonUtils.trimString(" a b "));
	}

	private Intent installIntent() throws Exception {
		final Intent[] started = new Intent[1];
		// Polls the application's queue of started activities. The one-slot array lets the lambda
		// hand the intent out.
		MainLooper.until("install intent", () -> (started[0] = shadowOf(activity.getApplication()).getNextStartedActivity()) != null);
		return started[0];
	}

	private Set<String> apkGets() {
		Set<String> gets = new HashSet<String>();
		for (String r : server.requests) {
			// Only apk requests are kept, so picture fetches do not enter the comparison.
			if (r.startsWith("GET /audition.apk")) {
				gets.add(r);
			}
		}
		return gets;
	}

	private static String tip() {
		// Returns null while no dialog has been shown, so wait conditions can call it before the
		// splash appears.
		return ShadowDialog.getLatestDialog() == null ? null : text(R.id.patch_tiptext);
	}

	private static String text(int id) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	private static byte[] bytes(int n) {
		byte[] b = new byte[n];
		// Seeded with n, so equal sizes always give equal bytes, and each size gives its own
		// content.
		new Random(n).nextBytes(b);
		return b;
	}
}
