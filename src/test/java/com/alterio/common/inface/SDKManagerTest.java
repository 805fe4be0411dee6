/*
 * Checks the SDK bridge by what it writes to the log. Each message to the game engine appears as a
 * UnitySendMessage line under the Unity tag, and analytics and account-service calls appear under
 * their own tags. Before each test, the engine's current activity is set, the invite count is
 * reset and SDKManager.init runs, so every test starts from a logged init. Asynchronous replies
 * are awaited with MainLooper.until, and settle runs before any check that nothing was sent.
 */
package com.alterio.common.inface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;
import com.vtcmobile.gamesdk.core.ScoinGameSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import support.MainLooper;

@RunWith(RobolectricTestRunner.class)
public class SDKManagerTest {

	@Before
	public void initAsUnity() {
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		ScoinGameSDK.invitedPeople = 0;
		SDKManager.init();
	}

	private static List<String> logs(String tag) {
		// Returns only the message texts for that tag, in the order they were logged.
		return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
	}

	/** What Unity received. */
	private static String sent() {
		// Returns the list's toString form, so no messages reads as [].
		return logs("Unity").stream().filter(m -> m.startsWith("UnitySendMessage"))
				.collect(Collectors.toList()).toString();
	}

	@Test
	public void initPassesSettingsToAnalyticsAndService() {
		assertTrue(logs("TalkingData").contains("init placeholder-talkingdata-key channel Việt Nam"));
		assertEquals("init placeholder-api-key placeholder-sandbox-api-key", logs("Scoin").get(0));
		assertTrue(logs("Scoin").contains("autoLogin false"));
	}

	@Test
	public void loginSendsUserToUnity() throws Exception {
		SDKManager.login();
		MainLooper.until("login message", () -> sent().contains(
				"UnitySendMessage UI_ThirdLogin.OnMessageVietnam(10001&@&stand-in&@&stand-in-token"
						+ "&@&com.alterio.lovedance.auditionmobile)"));
	}

	@Test
	public void payMakesOrderThatStaysUnpaid() throws Exception {
		long before = System.currentTimeMillis();
		SDKManager.pay(60, "pack1");
		long after = System.currentTimeMillis();
		// The order id ends with the time pay read, formatted with SS for milliseconds (7 ms gives
		// 07). Trying every millisecond from before to after covers whichever instant it used.
		SimpleDateFormat time = new SimpleDateFormat("yyyyMMddHHmmssSS");
		List<String> orders = LongStream.rangeClosed(before, after)
				.mapToObj(t -> "makePayment pack1_" + time.format(new Date(t)) + " UNPAID")
				.collect(Collectors.toList());
		assertTrue(logs("Scoin").toString(), logs("Scoin").stream().anyMatch(orders::contains));
		// settle gives any reply time to arrive; an unpaid order must send nothing to the engine.
		MainLooper.settle();
		assertEquals("[]", sent());
	}

	@Test
	public void changeAccountLogsOutInUnity() throws Exception {
		SDKManager.changeAccount();
		MainLooper.until("logout message",
				() -> sent().contains("UnitySendMessage MainLogic.OnMessageLogout()"));
	}

	@Test
	public void inviteReachesUnityFromTenInvitedAndExpandShowsPageAndShares() {
		Bundle data = new Bundle();
		data.putString("DDL_CHANGJING", "stage2");
		// Nine invited people send nothing. From ten on, a share success is sent carrying the
		// DDL_CHANGJING value.
		ScoinGameSDK.invitedPeople = 9;
		SDKManager.facebookInviter(data);
		assertEquals("[]", sent());
		ScoinGameSDK.invitedPeople = 10;
		SDKManager.facebookInviter(data);
		assertEquals("[UnitySendMessage MainLogic.OnShareSuc(stage2)]", sent());

		SDKManager.expandMessage(3);
		assertTrue(logs("Scoin").contains("showUserInfo"));
		SDKManager.expandMessage(7);
		assertEquals("PostId post-1", ShadowToast.getTextOfLatestToast());
	}
}
