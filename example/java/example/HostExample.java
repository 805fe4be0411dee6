package example;

import android.app.Activity;

import com.alterio.util.ConstantUtil;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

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
	}
}
