/*
 * Connects a Unity chat screen to a Taldelor voice API for recording, sending and playing voice
 * clips in one fixed room. Login must come first, because it creates the static api that every
 * other method uses. A successful onLogin enters the room. startTalkTo records, and onStopTalkTo
 * then sends the clip and reports its length to the "UI_Chat" object. onSendMessage reports the
 * clip's download URL. startVoic plays a URL through a VoiceMessage cached per URL, and curMes
 * tracks the last one played.
 */
package pelrelin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.taldelor.Taldelor;
import com.taldelor.TaldelorAPI;
import com.taldelor.TaldelorChatListener;
import com.taldelor.TaldelorLoginListener;
import com.taldelor.TaldelorRoomListener;
import com.taldelor.bean.TaldelorMessage;
import com.taldelor.bean.TaldelorRoom;
import com.taldelor.bean.TaldelorTargetable;
import com.taldelor.bean.TaldelorUser;
import com.taldelor.bean.TaldelorVoiceMessage;
import com.taldelor.media.WhineMode;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Bridges a Unity chat UI to the TaldelorAPI voice SDK. One instance serves as login, chat and room
 * listener, and results go back to the "UI_Chat" object through UnitySendMessage.
 */
public class PelreLinInterface implements TaldelorLoginListener,TaldelorChatListener,TaldelorRoomListener{
	/**
	 * Set only by GotyeaInterfaceLogin, so every method that uses it needs that login to have run
	 * first.
	 */
	public static TaldelorAPI api;
	/**
	 * Set true by startTalkTo and false by getQuxiaoluyin; onStopTalkTo sends the clip and reports
	 * its duration only while it is true.
	 */
	private boolean sendClip = false;
	/**
	 * 60000 milliseconds, passed as the recording limit and sent unchanged to OnRecordEnd.
	 */
	private long mTimeOut = 60 * 1000;
	public static String mUrl;
	private TaldelorRoom room;
	/**
	 * Entries are added in startVoic and never removed, so each URL is downloaded at most once per
	 * VoiceMessage and later plays reuse its buffer.
	 */
	private Map<String, VoiceMessage> voiceList = new HashMap<String, VoiceMessage>();
	private VoiceMessage curMes;
		
	/**
	 * The room id matches the one onLogin enters.
	 */
	public void startTalkTo(){
		long roomId  = 5617;
		room = new TaldelorRoom(roomId);
		api.addChatListener(this);
		// Must be set before recording starts so the stop callback sends the clip.
		sendClip = true;
		api.startTalkTo(room, WhineMode.DEFAULT, false, mTimeOut);
	}
	public void stopTalkTo(){
		api.stopTalk();
	}
	
	/**
	 * 格蒂登录的方法，ip 和 port 未使用
	 */
	public void GotyeaInterfaceLogin(String username,String ip ,String port){
		Log.e("Unity","GotyeaInterfaceLogin===========================>");
		// The SDK is initialised with the current Unity activity before the per-user API is built
		// from it.
		Taldelor.getInstance().init(UnityPlayer.currentActivity);
		api = Taldelor.getInstance().makeTaldelorAPIForUser(username);
		// The listener is registered before login() so that onLogin receives the result.
		api.addLoginListener(this);
		api.login();
	}
	
	@Override
	public void onLogin(String appKey, String login, int resultCode) {
		// Only a login that succeeded enters the room.
		if (resultCode != 0) {
			return;
		}
		long mRoomId = 5617;
		room = new TaldelorRoom(mRoomId);
		enterRoom(room);
	}
	
	private void enterRoom(TaldelorRoom room) {
		api.addRoomListener(this);
		api.enterRoom(room);
	}
	
	@Override
	public void onLogout(String appKey, String login, int resultCode) {
		
	}

	@Override
	public void onGetHistoryMessages(String appKey, String login,TaldelorTargetable receiver, long mesid, List<TaldelorMessage> messages,
			boolean isHaveMore, int code) {
		Log.e("Unity","onGetHistoryMessages===========================>>");
		
	}

	@Override
	public void onReceiveMessage(String appKey, String login,TaldelorMessage message) {
		Log.e("Unity","onReceiveMessage===========================>>");
	}
	@Override
	public void onReceiveVoiceMessage(String appKey, String login, TaldelorTargetable sender, TaldelorTargetable receiver) {
		Log.e("Unity","onReceiveVoiceMessage===========================>>");
		
	}
	
	@Override
	public void onSendMessage(String appKey, String login, TaldelorMessage voiceMessage, int resultCode) {
		Log.e("Unity","onSendMessage===========================>>");
		// The cast holds because the only message sent here is the TaldelorVoiceMessage from
		// onStopTalkTo.
		TaldelorVoiceMessage mess = (TaldelorVoiceMessage)voiceMessage;
		String urls = mess.getDownloadUrl();
		if (urls == null) {
			Log.e("Unity","aaaaaa===========================>>"+urls); 
		}else {
			// Unity receives the URL only when it is non-null; a null URL is only logged.
			UnityPlayer.UnitySendMessage("UI_Chat", "OnCaptureUrl", urls); 
		}
		Log.e("Unity","mess===========================>>"+mess); 
		Log.e("Unity","urls===========================>>"+urls);
		Log.e("Unity","===========================>>"); 
	}

	@Override
	public void onStartTalkTo(String appKey, String login, TaldelorTargetable receiver, WhineMode mode, boolean canTalkAgain) {
		Log.e("Unity","onStartTalkTo===========================>>");
	}

	@Override
	public void onStopTalkTo(String appKey, String login, TaldelorTargetable receiver, WhineMode mode, boolean isRealTime,
			TaldelorVoiceMessage message, long duration, int resultCode) {
		Log.e("Unity","onStopTalkTo===========================>>");
		Context context = UnityPlayer.currentActivity;
		// With no network the user gets a toast, and the method returns before sending or
		// reporting anything.
		if (!isNetworkAvailable(context)) {
			Toast.makeText(context, "当前没有网络,请设置", Toast.LENGTH_SHORT).show();
			return;
		}
		if (sendClip) {
			api.sendMessageToTarget(message);
			// Integer division truncates, so a duration of 2700 becomes 2.
			long s = message.getDuration() / 1000;
			UnityPlayer.UnitySendMessage("UI_Chat", "OnCaptureSec", s + ""); 
			Log.e("Unity","s===========================>>"+s); 

		}
		if(!isRealTime||resultCode == 502){
			String url = message.getDownloadUrl();
			returnUrl(url);
		}
		// On resultCode 504, Unity receives the timeout value as text, "60000".
		if (resultCode == 504) {
			UnityPlayer.UnitySendMessage("UI_Chat", "OnRecordEnd", mTimeOut +""); 
		}
	}
	
	public String returnUrl(String url) {
		return url;
	}
	//取消录音
	public void getQuxiaoluyin(){
		// Clearing the flag before stopping makes the resulting onStopTalkTo skip sending.
		sendClip = false;
		stopTalkTo();
	}
	
	//点击播放
	public void startVoic(String startUrl){
		// Null or empty URLs are ignored.
		if(startUrl == null || "".equals(startUrl)){
			return;
		}else if(curMes != null && startUrl.equals(curMes.getUrl())
				&& curMes.getState() == VoiceMessage.STATE_PLAY){
			// A second tap on the clip that is playing stops it instead of restarting it.
			curMes.stop();
		}else{
			if(curMes != null){
				// Any other current clip is stopped before switching.
				curMes.stop();
			}
			VoiceMessage msg;
			// The cache keeps one VoiceMessage per URL, so its downloaded bytes are reused.
			if(!voiceList.containsKey(startUrl)){
				msg = new VoiceMessage(api,startUrl);
				voiceList.put(startUrl, msg);
			}else{
				msg = voiceList.get(startUrl);	
			}
			curMes = msg;
			curMes.play();
			Log.e("Unity","startVoic===========================>");
		}
	}
	//停止播放
	public void  stopPlay(){
		if(curMes != null){
			curMes.stop();
		}
	}
	
	/**
	 * Returns false when there is no active network, when it is not connected, or when the lookup
	 * throws.
	 */
	public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
            	return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

	@Override
	public void onEnterRoom(String appKey, String login, TaldelorRoom room, long mesId, int resultCode) {
		
	}
	@Override
	public void onVoiceMessageEnd(String appKey, String login, TaldelorTargetable receiver, TaldelorTargetable sender) {
	
	}
	@Override
	public void onLeaveRoom(String appKey, String login, TaldelorRoom room, int resultCode) {
	
		
	}
	@Override
	public void onGetRoomList(String appKey, String login, int lastVersion, List<TaldelorRoom> roomList, int resultCode) {
	
		
	}
	@Override
	public void onGetRoomUserList(String appKey, String login, TaldelorRoom room, int resultCode, List<TaldelorUser> users, int totalCount) {
		
				
	}
	
}
