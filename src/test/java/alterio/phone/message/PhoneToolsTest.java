/*
 * Drives the phone tools dialog under Robolectric, with log and version files written under the SD
 * path before each test. The tests check each menu item's dialog text, the repair flow with its
 * handler messages, and how the resource version is chosen from the version files. Handler
 * messages are recorded by their what codes so the tests can check their order.
 */
package alterio.phone.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Button;
import android.widget.TextView;

import com.alterio.autoupdate.AutoUpdate;
import com.alterio.lovedance.commonlibrary.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import alterio.phone.fixed.PhoneFixed;
import support.MainLooper;

@RunWith(RobolectricTestRunner.class)
public class PhoneToolsTest {
	/** Over 1 KB, with a character across byte 1024. */
	private static final String LOG = String.format("%1022s第一行日志", "");
	/**
	 * Holds each what code the dialog's handler receives, in order of arrival.
	 */
	private final List<Integer> messages = new ArrayList<Integer>();
	private Activity activity;
	private PhoneFixed fixed;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The handler is bound to the main looper, so messages arrive only as that looper runs.
		fixed = new PhoneFixed(activity, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				messages.add(msg.what);
			}
		});
		// Every test starts with one log file and a version8 file holding 8.2.
		write("Logs/DebugLog_1.txt", LOG);
		write("config/version8.txt", "8.2");
	}

	@Test
	public void logItemShowsTheLogFile() {
		choose(0);
		assertEquals("Log日志", text(R.id.fixedalertmessage));
		assertEquals(LOG, text(R.id.fixedalertmessage1));
	}

	@Test
	public void infoItemShowsGpuPhoneVersionsStorageAndMemory() {
		// The proxy returns the method name joined with its first argument, so each glGetString
		// call yields text that the assertion below matches literally.
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> method.getName() + args[0]);
		// Creating the surface runs the renderer's GPU queries against the proxy before the info
		// item is chosen.
		new PhoneGLSurfaceView(activity).mRenderer.onSurfaceCreated(gl, null);
		choose(1);
		String phone = text(R.id.fixedalertmessage);
		assertTrue(phone, phone.startsWith("GPU信息：\n\t渲染器：glGetString7937\n\t供应商：glGetString7936\n\t版本：glGetString7938\n"
				+ "手机机型：" + Build.MODEL + "\n系统版本号：" + Build.VERSION.RELEASE + "\n游戏版本号：1，资源版本号：8.2\n"
				+ "扩展卡：" + Environment.getExternalStorageDirectory() + "\n资源目录：\n"));
		// The storage listing must name both folders that setUp created.
		assertTrue(phone, phone.contains("lwts/Logs，") && phone.contains("lwts/config，"));
		String memory = text(R.id.fixedalertmessage1);
		// The (?s) flag lets the dot match line breaks inside the memory and CPU figures.
		assertTrue(memory, memory.matches("(?s)总内存：.+，可用内存：.+\nCPU信息：.*\n"));
	}

	@Test
	public void repairDeletesTheTreeBetweenMessagesTwoAndOne() throws Exception {
		// Item 2 is the repair dialog; clicking its positive button should send what 2 and then
		// what 1, and remove the whole folder tree.
		choose(2);
		Button repair = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("确定修复", repair.getText());
		repair.performClick();
		// Waits until both messages arrive before checking their order and the deleted folder.
		MainLooper.until("messages 2 and 1", () -> messages.size() == 2);
		assertEquals(Arrays.asList(2, 1), messages);
		assertFalse(new File(AutoUpdate.getSDPath(), "xuanqu").exists());
	}

	@Test
	public void listPositionsOneToThreeOpenTheSameDialogs() {
		fixed.showChooseOptions();
		// List positions are one more than the dialog item indexes used by choose, so positions 1
		// to 3 match items 0 to 2.
		fixed.onItemClick(null, null, 1, 1);
		assertEquals(LOG, text(R.id.fixedalertmessage1));
		fixed.onItemClick(null, null, 2, 2);
		assertTrue(text(R.id.fixedalertmessage).contains("游戏版本号：1，"));
		fixed.onItemClick(null, null, 3, 3);
		assertEquals("修复", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void resVersionIsTheHighestNumberWithVersionTxtAsZeroAndAMissingLogIsEmpty() throws Exception {
		// Only files named version plus a number compete, and the highest number wins: 8 beats 3,
		// then 12 beats 8, and a name with no number is skipped.
		write("config/version3.txt", "3.0");
		assertTrue(fixed.getPhoneMessage().contains("资源版本号：8.2\n"));
		write("config/version12.txt", "12.0");
		write("config/versionX.txt", "x");// no number: passed over
		assertTrue(fixed.getPhoneMessage().contains("资源版本号：12.0\n"));
		delete("config/version8.txt", "config/version3.txt", "config/version12.txt", "config/versionX.txt");
		write("config/version2.txt", "2.5");
		// version.txt counts as number 0, so it loses to version2 and is used only once version2
		// is gone.
		write("config/version.txt", "0.1");
		assertTrue(fixed.getPhoneMessage().contains("资源版本号：2.5\n"));
		delete("config/version2.txt");
		assertTrue(fixed.getPhoneMessage().contains("资源版本号：0.1\n"));
		// With the log file gone, the log dialog shows empty text instead of failing.
		delete("Logs/DebugLog_1.txt");
		choose(0);
		assertEquals("", text(R.id.fixedalertmessage1));
	}

	/**
	 * Opens the options dialog and clicks an item by its zero-based index.
	 */
	private void choose(int item) {
		fixed.showChooseOptions();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	private static String text(int id) {
		// Reads from the most recent dialog, so it must be called after the dialog under test is
		// shown.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	private static void write(String path, String text) throws Exception {
		// Paths are relative to the xuanqu/lwts folder, which lies inside the tree that repair
		// deletes.
		File file = new File(AutoUpdate.getSDPath(), "xuanqu/lwts/" + path);
		// Creates missing parent folders so that nested paths such as config can be written.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	private static void delete(String... paths) {
		for (String path : paths) {
			// The false result of delete is ignored, so deleting a file that does not exist is
			// allowed.
			new File(AutoUpdate.getSDPath(), "xuanqu/lwts/" + path).delete();
		}
	}
}
