/*
 * Fetches a voice clip once into memory and plays it from those bytes. The first play starts the
 * download, and the completion callback plays the clip automatically unless stop ran in the
 * meantime. The atomic state is shared between the caller and the download and playback callbacks,
 * and it decides both auto-play and whether Unity gets OnPlayVoiceEnd.
 */
package pelrelin;

import android.util.Log;

import com.taldelor.TaldelorAPI;
import com.taldelor.TaldelorProgressListener;
import com.taldelor.TaldelorStreamPlayListener;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

public class VoiceMessage  implements TaldelorStreamPlayListener{
	public static final int STATE_DOWNLOADING = 0; // 正在下载
	public static final int STATE_PLAY = 2;		   // 正在播放
	public static final int STATE_STOP = 4;		   // 停止状态
	/**
	 * Starts at -1, which matches none of the constants.
	 */
	private AtomicInteger state = new AtomicInteger(-1);
	private String url;
	private ByteArrayOutputStream bout;
	private TaldelorAPI api;
	/**
	 * Set only after a successful download; after a failure it stays false, so the next play
	 * downloads again.
	 */
	private boolean downFinish;
	private volatile boolean downloading;
	
	public VoiceMessage(TaldelorAPI api,String url){
		this.api = api;
		this.url = url;
	}

	/**
	 * While the download is under way, a call only asks for the clip to play when it ends.
	 */
	public void play(){		
		if(downFinish){
			playVoice();
		}else if(downloading){
			// Calling play again during a download resets the state, which cancels an earlier stop
			// so the clip will auto-play.
			state.set(STATE_DOWNLOADING);
		}else download();
	};

	private void download(){
		state.set(STATE_DOWNLOADING);
		downloading = true;
		try{
			// A fresh buffer for each attempt drops any partial data from an earlier attempt.
			bout = new ByteArrayOutputStream();
			api.downloadRes(url, null,
					new TaldelorProgressListener() {
						public void onProgressUpdate(
								String appKey, 
								String loginname,
								String remoteUrl, 
								String localPath,
								long totalByte, long downloadByte,
								byte[] buffer, int offset, int size) {
							bout.write(buffer, offset, size);
						}

						public void onDownloadRes(String appKey, String login,
								String url, String localPath, int resultCode) {
							downloading = false;
							if (resultCode == 0) {
								Log.e("Unity","onDownloadRes------------------>"+VoiceMessage.this.url); 
								downFinish = true;
								// When stop ran during the download, the bytes are kept but not
								// played.
								if(state.get() == STATE_STOP){
								}else playVoice();
							}
						}
					});
		}catch(Exception e){
			downloading = false;
			e.printStackTrace();
		};
	}

	private void playVoice(){
		state.set(STATE_PLAY);
		// The buffer is copied for each play, so the clip can be replayed.
		api.startPlayStream(new ByteArrayInputStream(bout.toByteArray()),this);
	};

	public void stop(){
		state.set(STATE_STOP);
		api.stopPlayStream();
	};

	public void onPlayStart() {
		
	}

	// 当播放结束时，如果之前的状态处于播放中，则通知播放结束
	public void onPlayStop() {
		Log.e("Unity","miao-------------------->onPlayStop"); 
		// stop() sets STATE_STOP before stopping the stream, so only playback that ends on its own
		// notifies Unity.
		if(state.get() == STATE_PLAY){
			UnityPlayer.UnitySendMessage("UI_Chat", "OnPlayVoiceEnd", "s"); 
		}
		state.set(STATE_STOP);
	}

	public void onPlaying(float process) {
		
	}

	public String getUrl(){
		return url;
	}
	
	public int getState(){
		return state.get();
	}
}
