/*
 * Shows a full-screen, non-cancelable update dialog with a page-turning splash pager, progress
 * bars and text fields. Call initDialog before any setter, because the setters use views that
 * onCreate looks up. initDialog starts a background thread that downloads splash images pic1..picN
 * into a cache directory, using the MD5 list in AutoUpdate.config. initImageView then posts each
 * verified image to mHandler as message 1, which appends it to imageViews, the list the pager
 * adapter reads. Message 0 turns the page and re-posts itself every DELAYED ms until closeDialog
 * removes all messages.
 */
package com.alterio.autoupdate;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alterio.lovedance.commonlibrary.R;
import com.alterio.util.CommonUtils;
import com.alterio.util.Strings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class WelcomeLoadingView {
	private Context context;
	private Dialog dialog;
	private TextView tipText,downloadText;
	private TextView progressText;
	private ProgressBar loadingBar;
	private ViewPager viewPager;
	/**
	 * Delay in milliseconds between automatic page turns, so 15 seconds per image.
	 */
	private final int DELAYED=15000;
	/**
	 * Called by the back-key handler; closeDialog nulls it so that a late back press reports
	 * nothing.
	 */
	private android.content.DialogInterface.OnCancelListener cancelListener;
	private ProgressBar progressBar;
	private DisplayMetrics metrics=new DisplayMetrics();
	/**
	 * Pages of the pager; entry 0 is the bundled splash, and downloaded images are appended only
	 * on the handler's thread.
	 */
	private List<ImageView> imageViews=new ArrayList<ImageView>();
	/**
	 * Position of the next page to show; message 0 wraps it back to 0.
	 */
	private int index=0;

	public WelcomeLoadingView(Context context) {
		this.context=context;
		dialog = new Dialog(context, ResourceUtil.getStyleId(context, "dialog"));
		// Because onCreate makes the dialog non-cancelable, back would otherwise do nothing; here
		// its release is forwarded to cancelListener and consumed, while other keys pass through.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Matching only ACTION_UP makes one back press report a single cancel instead of
				// one per down and up event.
				if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP ) {
					if (cancelListener != null) {
						cancelListener.onCancel(dialog);
					}
					return true;
				}
				return false;
			}
		});
	}

	public void initDialog(){
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(ResourceUtil.getLayoutId(context, "patch_welcome_loading"), null);
		Window dialogwindow = dialog.getWindow();
		dialogwindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);// 设置全屏
		dialog.setContentView(view);
		WindowManager.LayoutParams lp = dialogwindow.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT; // 宽度
		lp.height = WindowManager.LayoutParams.MATCH_PARENT; // 高度
		dialogwindow.setGravity(Gravity.TOP | Gravity.LEFT);
		dialogwindow.setAttributes(lp);
		// The download thread starts before onCreate sets viewPager. Its messages are handled on
		// mHandler's looper, so they run only after initDialog returns, provided that initDialog
		// runs on the thread that created this object.
		downloadImages();
		onCreate(view);
	}
	protected void onCreate(View view) {
		viewPager = (ViewPager)view. findViewById(ResourceUtil.getId(context, "patch_viewpager"));
		ImageView imageView=new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// The bundled splash is always page 0, so the pager has a page before any download
		// finishes.
		Drawable splashDrawable = context.getResources().getDrawable(R.drawable.ddl_splash);
		setDrawableSize(splashDrawable);
		imageView.setImageDrawable(splashDrawable);
		imageViews.add(imageView);

		MyPagerAdapter myPagerAdapter=new MyPagerAdapter();
		viewPager.setAdapter(myPagerAdapter);
		// Starts the self-repeating page-turn loop. closeDialog removes its messages.
		mHandler.sendEmptyMessageDelayed(0, DELAYED);
		tipText = (TextView) view.findViewById(ResourceUtil.getId(context,"patch_tiptext"));
		progressText = (TextView) view.findViewById(ResourceUtil.getId(context,"patch_progress_text"));
		downloadText = (TextView) view.findViewById(ResourceUtil.getId(context,"patch_download_text"));
		loadingBar = (ProgressBar) view.findViewById(ResourceUtil.getId(context,"patch_progress_load"));

		dialog.setCancelable(false);
		progressBar = (ProgressBar) view.findViewById(ResourceUtil.getId(context, "patch_progress"));
		progressBar.setIndeterminate(false);
		progressBar.setMax(100);
		progressBar.setProgress(0);
	}

	/**
	 * Stops the page-turn loop and the pending image messages, then clears imageViews.
	 */
	public void closeDialog() {
		cancelListener = null;
		mHandler.removeCallbacksAndMessages(null);
		imageViews.clear();
		dialog.dismiss();
	}

	public boolean isShowing(){
		return dialog.isShowing();
	}

	public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
		cancelListener = listener;
	}

	/**
	 * Expects a percentage from 0 to 100; for example, 42 sets the bar to 42 of 100 and shows
	 * "42%".
	 */
	public void setProgress(int value) {
		progressBar.setMax(100);
		progressBar.setProgress(value);
		progressText.setText(value + "%");
	}

	public void setDownUpdate(long curDown,long sumDown) {
		// An unknown or zero total is skipped, so the text keeps its previous value.
		if(sumDown>0){
		    String text=Strings.getUnitFileSize(curDown)+"/"+Strings.getUnitFileSize(sumDown);
			downloadText.setText(text);
		}
	}

	public void showProcess() {
		progressBar.setVisibility(View.VISIBLE);
		tipText.setVisibility(View.VISIBLE);
		progressText.setVisibility(View.VISIBLE);
		downloadText.setVisibility(View.VISIBLE);
	}

	public void myDialogShow(){
		dialog.show();
	}
	
	public void myDialogCancel(){  
		dialog.cancel();
	}
	
	public void showLoading(String tip) {
		loadingBar.setVisibility(View.VISIBLE);
		tipText.setVisibility(View.VISIBLE);
		tipText.setText(tip);
	}

	public void hideLoading() {
		loadingBar.setVisibility(View.INVISIBLE);
	}



	private Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// With three pages, index runs 0, 1, 2 and then resets to 0, so the loop cycles
				// through every page loaded so far.
				if (index>=imageViews.size()) {
					index=0;
				}
				viewPager.setCurrentItem(index, true);
				index++;
				// Tells the pager that the page count may have changed, so pages added by message
				// 1 join the cycle.
				viewPager.getAdapter().notifyDataSetChanged();
				mHandler.sendEmptyMessageDelayed(0, DELAYED);
				break;
				// Sent from the download thread with each verified image, which is added here on
				// the main thread, where the pager reads the list.
				case 1:
					imageViews.add((ImageView) msg.obj);
					viewPager.getAdapter().notifyDataSetChanged();
					break;
			default:
				break;
			}
		}
	};

	/**
	 * Each page object is the ImageView itself, so isViewFromObject compares by identity.
	 */
	class MyPagerAdapter extends PagerAdapter{
		@Override
		public int getCount() {
			return imageViews.size();
		}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view==object;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView(imageViews.get(position));
	}

	@Override
	public Object instantiateItem(View container, int position) {
		((ViewPager) container).addView(imageViews.get(position));
		return imageViews.get(position);
	}

	}


	/**
	 * Runs on the download thread and loads only the cached files whose MD5 matches md5Pic[i]. It
	 * hands each ImageView to the main thread as message 1 instead of changing imageViews here.
	 * md5Pic[0] is never read.
	 */
	private void initImageView(){
		for (int i = 1; i <AutoUpdate.config.md5Pic.length ; i++) {
			ImageView imageView=new ImageView(context);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			File cache=new File(AutoUpdate.getSDPath()+ File.separator+ XMLConfig. DIR1 + File.separator + XMLConfig. DIR2 + File.separator +"splash/pic"+i+".png");
			if(cache.exists()){
				try {
					String md5=MD5Util.getFileMD5String(cache);
						if (md5!=null&&md5.equalsIgnoreCase(AutoUpdate.config.md5Pic[i])) {
							Drawable drawable=getDrawable(cache);
							if (drawable!=null) {
								imageView.setImageDrawable(drawable);
								mHandler.obtainMessage(1, imageView).sendToTarget();
							}
						}

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private Drawable getDrawable(File cache){
		Drawable d=new BitmapDrawable(AutoUpdate. activity.getResources(), cache.getAbsolutePath());
		setDrawableSize(d);
		return d;
	}

	/**
	 * Fits the drawable to the screen width, keeping its aspect ratio. For example, with density 2
	 * and widthPixels 1080, a 720x1280 image scales to 1440, which is wider than 1080, so its
	 * bounds become 1080 by 1280*1080/720 = 1920. An image that fits keeps its density-scaled
	 * size.
	 */
	private void setDrawableSize(Drawable d){
		int originalWidthScaled=(int) (d.getIntrinsicWidth()*metrics.density);
		int originalHeightScaled=(int) (d.getIntrinsicHeight()*metrics.density);
		int width,height;
		if (originalWidthScaled >metrics. widthPixels) {
			width=metrics.widthPixels;
			height=d.getIntrinsicHeight()*metrics.widthPixels/d.getIntrinsicWidth();
		}else{
			width=originalWidthScaled;
			height=originalHeightScaled;
		}
		d.setBounds(0, 0, width, height);
	}




	public void setTipMessage(String _strMessage) {
		tipText.setText(_strMessage);
	}

	/**
	 * For each index from 1 that has a non-null MD5, a cached file with a matching hash is kept. A
	 * file with a different hash is deleted and downloaded again, but only when picurl is set.
	 * Downloaded files are not checked here; initImageView checks them all at the end.
	 */
	private void downloadImages() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String[] md5Pic=AutoUpdate.config.md5Pic;
				File dir=new File(AutoUpdate. getSDPath()+ File.separator+ XMLConfig. DIR1 + File.separator + XMLConfig. DIR2 + File.separator +"splash/");
				if (!dir.exists())
					dir.mkdir();

				for (int i = 1; i <md5Pic.length; i++) {
					if (md5Pic[i]!=null) {

				    	File cache=new File(dir,"pic"+i+".png");
						if (cache.exists()) {
							try {
								String md5= MD5Util. getFileMD5String(cache);
								if (md5.equalsIgnoreCase(md5Pic[i])) {
									continue;
								}else {
									cache.delete();
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						File imageFile;
						if (CommonUtils. isNotEmpty(AutoUpdate.config.picurl)) {
							imageFile=new File(dir, "pic"+i+".png");
							// picurl is joined directly to "picN.png", so it must end with a path
							// separator.
							downloadImage(AutoUpdate.config. picurl + "pic" + i + ".png", imageFile);
						}
					}
				}

				initImageView();
			}
		}).start();
	}

	/**
	 * Reads the whole response into memory, then writes it to the file. Any IOException is printed
	 * and swallowed, and the connection is always disconnected.
	 */
	private void downloadImage(String imageUrl, File file){
		HttpURLConnection connection = null;
		try {
			URL url = new URL(imageUrl);
			connection = (HttpURLConnection)url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(inputStream2ByteArr(input));
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

	}

	/**
	 * Copies the stream in 1 KB chunks until read returns -1, then closes the input stream.
	 */
	private byte[] inputStream2ByteArr(InputStream inputStream) throws IOException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte buff[] = new byte[1024];
		int len;
		while ((len = inputStream.read(buff)) != -1) {
			outputStream.write(buff, 0, len);
		}
		inputStream.close();
		outputStream.close();
		return outputStream.toByteArray();
	}
}
