/*
 * Shows a maintenance menu and the dialogs behind it: a log viewer, a device-information panel and
 * a repair action. showChooseOptions stores the log path in url, and each menu choice calls
 * showDialog with one of the id constants; onItemClick maps list positions 1 to 3 onto the same
 * calls. The log and information dialogs inflate one layout found by name through ResourceUtil and
 * fill its two text views. The repair dialog deletes the xuanqu folder under AutoUpdate's storage
 * root on a worker thread and reports through the handler passed to the constructor.
 */
package alterio.phone.fixed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alterio.autoupdate.AutoUpdate;
import com.alterio.autoupdate.ResourceUtil;

import alterio.phone.message.PhoneMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 这里进行Logcat记录的查看,这里进行游戏的资源删除并且重新下载
 */

public class PhoneFixed implements OnItemClickListener {
	private LinearLayout layout;
	/**
	 * Ids passed to showDialog to pick its branch; showDialog has cases for XIUFU, XINXI and RIZHI
	 * only.
	 */
	private static final int XIUFU = 1;
	private static final int XINXI = 2;
	private static final int RIZHI = 3;
	private static final int QUXIAO = 4;

	private ListViewAdapter adapter;
	private ListView mListView;

	private Context context;
	/**
	 * Gets message 2 when repair starts and 1 when the deletion has finished.
	 */
	private Handler mHandler;

	private List<PhoneInfo> list = new ArrayList<PhoneInfo>();

	public PhoneFixed(Context context,Handler handler) {
		this.context = context;
		this.mHandler = handler;
	}

	/**
	 * 删除xuanqu下存储的文件目录----------getSDpath为取得文件安卓系统地址路径 这里FixedGame()
	 * 为重新下载新的资源
	 */
	public void FixedGame() {
		// The whole xuanqu tree is removed, which holds the log file, the config folder and the
		// lwts folder that the other methods read.
		String path = AutoUpdate.getSDPath() + "/xuanqu";
		File file = new File(path);
		if (file.exists()) {
			deleteFile(file);
		} else {		
			Log.e("Unity", "不存在xuanqu目录。");
		}
	}

	/**
	 * 获取数据----------这里只做demo显示
	 */
	private void getData() {
		list.clear();
		PhoneInfo o = new PhoneInfo();
		o.setPhoneID("1");
		o.setPhoneTitle("LOG日志");
		list.add(o);
	}

	/**
	 * 删除文件夹所有文件----------file为xuanqu目录的安卓系统地址路径
	 */
	private void deleteFile(File file) {
		// Recursive, children first: a directory can only be deleted once empty, so the parent is
		// deleted after the loop. A null listing, as for an unreadable folder, or an empty one
		// goes straight to deleting the folder itself.
		if (file.isFile()) {
			file.delete();
		} else if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files == null || files.length == 0) {
				file.delete();
				return;
			}
			for (int i = 0; i < files.length; i++) {
				deleteFile(files[i]);
			}
			file.delete();
		}
	}

	/**
	 * 读取指定路径的文件内容
	 */

	private String getFromAssets(String fileName) {
		// Returns "" when the file is missing or reading fails.
		String result = "";
		// The file is read as UTF-8 in chunks of up to 1024 chars, each appended to result; if an
		// exception occurs mid-read, the text gathered so far is returned.
		FileInputStream inputStream = null;
		BufferedReader bufReader = null;
		try {
			Log.e("Unity", "====================getFromAssets============"
					+ fileName);
			File file = new File(fileName);
			if (!file.exists()) {
				return result;
			} else {
				inputStream = new FileInputStream(file);
			}

			if (inputStream != null) {
				bufReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
				char[] buffer = new char[1024];
				int len;
				while ((len = bufReader.read(buffer)) != -1) {
					result += new String(buffer, 0, len);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {

				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (bufReader != null) {
				try {
					bufReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/** Log日志获取 **/
	private String url;

	public void showChooseOptions() {
		Log.e("Unity", "getdialog----->");
		// showDialog's log branch reads this field, so it holds a path only after this method has
		// run once.
		url = AutoUpdate.getSDPath() + "/xuanqu/lwts/Logs/DebugLog_1.txt";
		final CharSequence[] item = { "Log日志", "手机信息", "问题修复" };
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("提示");
		builder.setCancelable(false);
		// which is the index in item: 0 log, 1 phone info, 2 repair. The dialog is not cancelable,
		// so it closes only through a choice or the neutral button.
		builder.setItems(item, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					showDialog("日志", "Log日志", RIZHI);
					break;
				case 1:
					showDialog("信息", "本机信息", XINXI);
					break;
				case 2:
					showDialog("修复", "修复需要清理并重新下载资源，请在wifi网络环境下进行，", XIUFU);
					break;
				}
			}
		});
		builder.setNeutralButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * @param title
	 *            同showChooseOptions
	 * @param message
	 * @param id
	 *            同showChooseOptions
	 */
	public void showDialog(String title, String message, int id) {
		AlertDialog.Builder dialogs = new AlertDialog.Builder(context).setTitle(title);
		dialogs.setMessage(message);
		switch (id) {

		case RIZHI:
			// The first text view gets the message, the second the full text of the file at url,
			// read on the calling thread before the dialog is shown.
			dialogs.setNegativeButton("取消", null);
			View custom = getDataRizhi();
			dialogs.setView(custom);
			TextView alertMessage = (TextView) custom.findViewById(ResourceUtil.getId(context, "fixedalertmessage"));
			alertMessage.setText(message);
			TextView alertMessage1 = (TextView) custom.findViewById(ResourceUtil.getId(context, "fixedalertmessage1"));
			String str = getFromAssets(url);
			Log.e("Unity", "=============s==============" + str);
			alertMessage1.setText(str);
			dialogs.create().show();
			break;
		case XINXI:
			// This branch leaves the builder unshown and opens its own dialog with two texts, each
			// from a fresh PhoneMessage.
			showLocalInformations(getPhoneMessage(),getPhoneNei());
			break;
			
		case XIUFU:
			dialogs.setNegativeButton("取消", null);
			dialogs.setPositiveButton("确定修复",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Deletion runs off the UI thread. Message 2 goes out before FixedGame
							// and 1 after; an exception is swallowed, and then message 1 is not
							// sent.
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										mHandler.sendEmptyMessage(2);
										FixedGame();
										mHandler.sendEmptyMessage(1);
									} catch (Exception e) {
									}
								}
							}).start();
						}
					});
			dialogs.create().show();
			break;
		}

	}

	/**
	 * 获取手机信息
	 */
	public String getPhoneMessage() {
		PhoneMessage phoneMessage = new PhoneMessage();
		return phoneMessage.getPhoneMessage(context);
	}

	/**
	 * 获取手机内存
	 */
	public String getPhoneNei() {
		PhoneMessage phoneMessage = new PhoneMessage();
		return phoneMessage.getPhoneNeic(context);
	}

	/** 获取布局 **/
	private View getDataRizhi() {
		// Returns a new unattached view on each call; the callers look up fixedalertmessage and
		// fixedalertmessage1 in it.
		return LayoutInflater.from(context).inflate(
				ResourceUtil.getLayoutId(context, 
		                "ddl_fixed_alertdialog"), null);
	}

	/** 创建数据 **/
	protected void showLocalInformations(String pMessage,String nMessage) {
		// Same layout as the log dialog: pMessage goes into the first text view, nMessage into the
		// second.
		View v = LayoutInflater.from(context).inflate(
				ResourceUtil.getLayoutId(context, 
		                "ddl_fixed_alertdialog"), null);
		TextView alertMessage = (TextView) v.findViewById(ResourceUtil.getId(context, "fixedalertmessage"));
		alertMessage.setText(pMessage);
		 TextView alertMessage1 = (TextView) v.findViewById(ResourceUtil.getId(context, "fixedalertmessage1"));
		 alertMessage1.setText(nMessage);
		Dialog dialog = new AlertDialog.Builder(context).setTitle("本机信息")
				.setView(v).setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).create();
		dialog.show();
	}

	/**
	 * ListView方法
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 0 has no case, so a click on it does nothing; the repair dialog opened here
		// carries a shorter message than the menu's.
		switch (position) {
		case 1:
			showDialog("日志","Log日志",RIZHI);
			break;
		case 2:
			showDialog("信息","本机信息",XINXI);
			break;
		case 3:
			showDialog("修复","修复",XIUFU);
			break;

		}
	}
}
