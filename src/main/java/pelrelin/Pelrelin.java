package pelrelin;

import android.util.Log;

/**
 * Entry point that Unity calls. Every call goes through one shared PelreLinInterface.
 */
public class Pelrelin {
	private static PelreLinInterface intef;
	/**
	 * The lock is on this instance while intef is static, so two Pelrelin objects could each
	 * create one.
	 */
	public synchronized PelreLinInterface getIntef() {
		if(intef ==null)
		intef = new PelreLinInterface();
		return intef;
	}

	/**
	 * Must run before the other methods, because it creates the shared TaldelorAPI.
	 */
	public void GotyeaLogin(String username,String ip,String port){
		
		Log.e("Unity","GotyeaLogin-------------->");
		getIntef().GotyeaInterfaceLogin(username,ip,port);
		Log.e("Unity","GotyeaLogin-------------++++++->");
	
	}
	public void startTa(){
		Log.e("Unity","startTa-------------->");
		getIntef().startTalkTo();
		Log.e("Unity","stopTa-------------->");
	
	}
	public void stopTo(){
		Log.e("Unity","stopTo------------------------>");
		getIntef().stopTalkTo();
		Log.e("Unity","stopTo----------===========---->");
	}
	//取消录音
	public void quxiaoLuYin(){
		getIntef().getQuxiaoluyin();
	}
	public void startPlay(String url){
		Log.e("Unity","startPlay------------------------>");
		getIntef().startVoic(url);
		Log.e("Unity","stopPlay------------===========-->");
	 
	}
	public void  stopPlay(){
		getIntef().stopPlay();
	}
}
