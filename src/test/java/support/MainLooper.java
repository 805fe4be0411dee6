package support;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/** Runs the main looper, where the callbacks land, until a condition holds. */
public final class MainLooper {
	public static void until(String what, Callable<Boolean> condition) throws Exception {
		// Gives up 10 seconds after the first try.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Runs what was posted to the main looper, so callbacks land before the check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(10);
		}
	}

	/** Lets work under way on other threads land, for checking that something did not happen. */
	public static void settle() throws Exception {
		// 30 rounds of 10 ms give other threads about 300 ms.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
