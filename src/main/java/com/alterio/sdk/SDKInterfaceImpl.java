/*
 * Bridges a Unity game to the Scoin game SDK and TalkingData analytics. init sets up analytics,
 * registers a local broadcast receiver for login and logout, and creates the shared static SDK
 * instance. Login, payment, logout, account, invite and share calls go straight to that instance
 * and do nothing while it is still null, so init must run first. Results flow back to Unity
 * objects through UnitySendMessage: login details are packed into one delimited string, and invite
 * success is reported to MainLogic.
 */
package com.alterio.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.alterio.common.annotations.HasNoPayFaceUI;
import com.alterio.common.inface.SDKInterface;
import com.alterio.common.inface.SDKManager;
import com.alterio.util.ConstantUtil;
import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TalkingDataGA;
import com.unity3d.player.UnityPlayer;
import com.vtcmobile.gamesdk.callback.OnInviteFBListener;
import com.vtcmobile.gamesdk.callback.OnPublishFBFeedListener;
import com.vtcmobile.gamesdk.core.ScoinGameSDK;
import com.vtcmobile.gamesdk.core.ScoinReceiver;
import com.vtcmobile.gamesdk.models.ScoinSession;
import com.vtcmobile.gamesdk.models.ScoinTransResult;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SDKInterfaceImpl implements SDKInterface {
	/**
	 * Static, so every instance and the receiver share the one SDK object set in sdkInit; it is
	 * null until init runs.
	 */
	public static ScoinGameSDK sdk;
	private TDGAAccount account;
	public static VNScoinReceiver vnScoinReceiver;
	/**
	 * Set to true when a Facebook invite starts and not reset anywhere in this class.
	 */
	public static boolean facebook=false;
	@Override
	public void init() {
		// Analytics is set up before the SDK, and both read their keys through ConstantUtil, so
		// ConstantUtil.init must already have run or the lookups fail on its unloaded properties.
		initTalkingData();
		sdkInit();
	}

	@Override
	public void login() {
		doSdkLogin();
	}

	@Override
	@HasNoPayFaceUI
	public void pay(int money, Context context) {
		doSdkPay();
	}

	@Override
	public void logout() {

	}

	@Override
	public void changeAccount() {
		doSdkLogOut();
	}

	@Override
	public void facebookInviter(Bundle data) {
		fbInvite(data);
	}

	/*
	 * 3: 进入用户主页
	 * 7, 14: facebook分享
	 */
	@Override
	public void expandMessage(int code) {
		// Codes other than 3, 7 and 14 match no case and are ignored; 7 and 14 both post the same
		// feed.
		switch(code){
		case 3:
			accountSetting();
			break;
		case 7:
			share();
			break;
		case 14:
			share();
			break;
		}
		
	}
	

	private void initTalkingData() {
		Context m_Context = UnityPlayer.currentActivity;
		Log.d("Unity", "init talkingData");
		TalkingDataGA.init(
				m_Context,
				ConstantUtil.getStringValue("TALKINGDATE_KEY"),
				ConstantUtil.getStringValue("TALKINGDATE_CHANNEL_NAME"));
		// The analytics account is keyed by the TalkingData device ID, not by the game's user ID.
		account = TDGAAccount.setAccount(TalkingDataGA.getDeviceId(m_Context));

	}

	/* 初始化SDK */
	private void sdkInit() {
		Activity mcontext = UnityPlayer.currentActivity;
		/* 设置SDK回调接收器 */
		vnScoinReceiver = new VNScoinReceiver();
		// The receiver is registered on the local broadcast manager for the login and logout
		// success actions before the SDK is created.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.scoin.login.success");
		filter.addAction("com.scoin.logout.success");
		LocalBroadcastManager.getInstance(mcontext).registerReceiver(
				vnScoinReceiver, filter);

		sdk = ScoinGameSDK
				.getInstance()
				.init(mcontext, true,
						ConstantUtil.getStringValue("apiKey"),
						ConstantUtil.getStringValue("sandboxApiKey"));
		// Auto-login is off, so the player signs in only when login() calls manualLogin.
		sdk.setAutoLogin(false);
		/* Install Referrer */
		sdk.trackFBInstall(mcontext);
		sdk.trackAppFlyerInstall(mcontext);
	}

	/**
	 * 调用SCOIN登陆
	 */
	protected void doSdkLogin() {
		if (sdk != null) {
			sdk.manualLogin();
		}
	}

	/* 调用SCOIN支付 */
	@SuppressLint("SimpleDateFormat")
	private void doSdkPay() {
		/* 用当前时间生成订单OrderID */
		SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmssSS");
		Date curDate = new Date(System.currentTimeMillis());
		String createTimeStr = timeFormat.format(curDate);
		// SS prints milliseconds with at least two digits, so the time part is 16 digits below 100
		// ms and 17 digits from 100 ms up; two payments in the same millisecond get the same ID.
		String orderID = SDKManager.paymentString + "_" + createTimeStr;
		/* 调用SDK支付 */
		if (sdk != null) {
			sdk.makePayment(orderID);
		}
	}

	private void doSdkLogOut() {
		if (sdk != null) {
			sdk.logout(true);
		}
	}

	private void fbInvite(final Bundle data) {
		if (sdk != null) {
			final Activity mcontext = UnityPlayer.currentActivity;
			SDKInterfaceImpl.facebook=true;
			sdk.InviteFacebook(mcontext, new OnInviteFBListener() {
				@Override
				public void onSuccess(String requestId, int numberOfInvitedPpl) {
					// Success counts only when a non-empty request ID comes back and at least 10
					// people were invited; with 9 invitees nothing is shown or sent to Unity.
					if (requestId != null && !"".equals(requestId) && numberOfInvitedPpl >= 10) {
						String changjing = "";
						if (data != null) {
							// The scene key from the caller's bundle is passed to
							// MainLogic.OnShareSuc; with no bundle an empty string is sent.
							changjing = data.getString("DDL_CHANGJING");
						}
						Toast.makeText(
								mcontext,
								"Invite Id " + requestId
										+ " number of recipents "
										+ numberOfInvitedPpl, Toast.LENGTH_SHORT)
								.show();
						UnityPlayer.UnitySendMessage("MainLogic", "OnShareSuc",changjing);

					}
				}

				@Override
				public void onError(String paramString) {
					Toast.makeText(mcontext, "Error" + paramString,
							Toast.LENGTH_SHORT).show();
				}
			});
		}

	}

	/**
	 * 弹出帐户信息
	 */

	private void accountSetting() {
		if (sdk != null) {
			sdk.showUserInfo();
		}

	}

	/* 分享到FB */
	private void share() {
		final Context mcontext = UnityPlayer.currentActivity;
		if (sdk != null) {
			final OnPublishFBFeedListener fbListener = new OnPublishFBFeedListener() {
				@Override
				public void onSuccess(String requestId) {
					Toast.makeText(mcontext, "PostId " + requestId,
							Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onError(String paramString) {
					Toast.makeText(mcontext, "ERROR " + paramString,
							Toast.LENGTH_SHORT).show();
				}
			};
			sdk.publishFacebookFeed("Game rất là hay", "Game cực hay",
					"http://media.example/images/bg.jpg",
					"http://game.example/", mcontext, fbListener);
		}

	}

	public class VNScoinReceiver extends ScoinReceiver {
		/**
		 * Captures the current Unity activity when the receiver is constructed in sdkInit, and
		 * keeps it for the welcome message.
		 */
		final Activity mcontext = UnityPlayer.currentActivity;

		@Override
		public void onPaymentSuccess(ScoinTransResult scoinTransResult) {
		}

		@Override
		public void onLoginSuccess(ScoinSession user) {
			// Uses the static sdk, which sdkInit assigns right after registering this receiver.
			sdk.showWelcomMessage(user, mcontext);
			String uId = user.userId;
			String userName = user.userName;
			String token = user.accessToken;
			String packageName = "com.alterio.lovedance.auditionmobile";
			// Fields are joined with "&@&", for example
			// "123&@&name&@&tok&@&com.alterio.lovedance.auditionmobile". The Unity side splits on
			// this separator, so the order must stay the same.
			String message = uId + "&@&" + userName + "&@&" + token + "&@&"
					+ packageName;
			UnityPlayer.UnitySendMessage("UI_ThirdLogin", "OnMessageVietnam",
					message);
		}

		@Override
		public void onLogoutSuccess() {
			UnityPlayer.UnitySendMessage("MainLogic", "OnMessageLogout", "");

		}

	}

}
