package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.alterio.common.inface.SDKManager;
import com.alterio.util.ConstantUtil;
import com.unity3d.player.UnityPlayer;
import com.vtcmobile.gamesdk.core.ScoinGameSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays Unity's part under Robolectric: makes the game's activity and calls each start as the game
 * would, printing what comes back. Run it with the README's start command; `mvn test` skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;

		ConstantUtil.init(activity);
		System.out.println("settings: apiKey=" + ConstantUtil.getStringValue("apiKey")
				+ " TALKINGDATE_KEY=" + ConstantUtil.getStringValue("TALKINGDATE_KEY")
				+ " TALKINGDATE_CHANNEL_NAME=" + ConstantUtil.getStringValue("TALKINGDATE_CHANNEL_NAME"));

		// Sign-in and pay bridge: Unity's calls; what Unity gets is logged as "I/Unity: UnitySendMessage".
		System.out.println("sdk: init, login, pay, change account, invite (10 invited), expandMessage 3 and 7");
		SDKManager.init();
		SDKManager.login();
		shadowOf(Looper.getMainLooper()).idle();
		SDKManager.pay(60, "pack1");
		SDKManager.changeAccount();
		shadowOf(Looper.getMainLooper()).idle();
		ScoinGameSDK.invitedPeople = 10;
		Bundle invite = new Bundle();
		invite.putString("DDL_CHANGJING", "stage2");
		SDKManager.facebookInviter(invite);
		SDKManager.expandMessage(3);
		SDKManager.expandMessage(7);
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
	}
}
