/*
 * Fetches and parses the version XML at update_version_url into an XMLConfig on a background
 * thread, then shows the loading splash on the UI thread. When the server's apk version is above
 * the installed versionCode, it runs a DownloadTask whose handler messages move the progress bar
 * and, on completion, start the system installer. Back on the splash stops the task. activity,
 * config and downloadxml are shared statics: start sets the first two, and IsContinueDownLoad
 * fills downloadxml from the save path's _config file.
 */
package com.alterio.autoupdate;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alterio.util.ConstantUtil;
import com.alterio.util.PreferencesUtil;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;

/**
 * 更新入口：读取服务器的版本文件，显示闪屏，安装包版本较新时下载并交给系统安装
 */
public class AutoUpdate {
	public static Activity activity;
	public static XMLConfig config;
	public static Config downloadxml;// 继续下载时读到的下载状态

	/**
	 * 游戏的 Activity 调用；版本文件的地址是设置 update_version_url
	 */
	public static void start(Activity _activity) {
		activity = _activity;
		ConstantUtil.init(activity);
		new Thread(new Runnable() {
			public void run() {
				try {
					XMLConfig c = new XMLConfig();
					c.verurl = ConstantUtil.getStringValue("update_version_url");
					Element e = XmlOper.getDocument(c.verurl).getDocumentElement();
					c.apkurl = e.getAttribute("apkurl");
					c.resurl = e.getAttribute("resurl");
					c.picurl = e.getAttribute("picurl");
					c.svrapkver = Integer.parseInt(e.getAttribute("svrapkver"));
					c.svrresver = Integer.parseInt(e.getAttribute("svrresver"));
					NodeList pics = e.getElementsByTagName("pic");
					// The array is one longer than the pic count and index 0 stays null. With two
					// pic elements it is [null, md5 of first, md5 of second].
					c.md5Pic = new String[pics.getLength() + 1];
					for (int i = 0; i < pics.getLength(); i++) {
						c.md5Pic[i + 1] = ((Element) pics.item(i)).getAttribute("md5");
					}
					// A version file that fails validation is logged and dropped, and config keeps
					// its earlier value.
					if (!c.IsConfigValid()) {
						Log.e("Unity", "版本文件无效：" + c.verurl);
						return;
					}
					config = c;
					// Equal versions count as not newer, so only a strictly higher svrapkver
					// downloads.
					final boolean newer = c.svrapkver > activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
					activity.runOnUiThread(new Runnable() {
						public void run() {
							final WelcomeLoadingView view = new WelcomeLoadingView(activity);
							view.initDialog();
							view.myDialogShow();
							view.showLoading("正在检查更新");
							// The splash still flashes while it checks, then closes at once when
							// no update is needed.
							if (!newer) {
								view.closeDialog();
								return;
							}
							final DownloadTask task = new DownloadTask(config.svrapkver, config.apkurl);
							// A Handler built without a looper binds to the current thread's
							// looper, here the UI thread inside runOnUiThread, so handleMessage
							// may touch the splash views.
							task.mHandler = new Handler() {
								@Override
								public void handleMessage(Message msg) {
									switch (msg.what) {
									case 10000024:// 下载进度
										view.setProgress(task.getCurrenttotalProcess());
										view.setDownUpdate(task.getDownloadedBytes(), task.getTotalBytes());
										break;
									case 10000025:// 下载完成，交给系统安装
										view.closeDialog();
										Intent intent = new Intent(Intent.ACTION_VIEW);
										intent.setDataAndType(Uri.fromFile(new File(DownloadTask.getSavePath(config.apkurl))), "application/vnd.android.package-archive");
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										activity.startActivity(intent);
										break;
									case 10000023:// 无网络
										view.setTipMessage("网络未连接，请检查网络");
										break;
									case 10000017:// 下载地址有误
										view.setTipMessage(task.errorText);
										break;
									}
								}
							};
							// Cancelling the splash, for example with Back, stops the running
							// task.
							view.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									task.stop();
								}
							});
							// The progress view is shown before the task starts, so the first
							// progress message has a bar to update.
							view.showProcess();
							task.start();
						}
					});
				} catch (Exception e) {
					Log.e("Unity", "版本文件读取失败：" + e);
				}
			}
		}).start();
	}

	public static String getSDPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/**
	 * 这个地址的下载状态文件存在时可以继续下载，并读入 downloadxml
	 */
	public static boolean IsContinueDownLoad(String url) {
		// The download state sits beside the download as save path + "_config", the same file
		// Downloader deletes when it finishes.
		File file = new File(DownloadTask.getSavePath(url) + "_config");
		if (!file.exists()) {
			return false;
		}
		try {
			// If parsing fails, the error is logged and false is returned; downloadxml keeps
			// whatever it held before.
			downloadxml = ConfigFactory.loadConfig(file);
			return true;
		} catch (Exception e) {
			Log.e("Unity", "下载状态读取失败：" + e);
			return false;
		}
	}

	/**
	 * 事件计数，存在配置中
	 */
	public static void eventCount(String name) {
		String count = PreferencesUtil.get(name);
		// An empty stored value starts the count at 1; a stored "4" becomes "5".
		PreferencesUtil.save(name, String.valueOf(count.length() == 0 ? 1 : Integer.parseInt(count) + 1));
	}
}
