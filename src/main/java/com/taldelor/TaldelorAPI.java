/*
 * Declares what one user can do in the voice chat: sign in and out, enter and leave rooms, send
 * messages, record talks and play streams. Paged and user requests return a TaldelorRequestFuture.
 * Listeners are added per kind (login, room, chat and user), and each add has a matching remove
 * and remove-all. getUserState takes string keys, such as the entered-rooms list Unity's login
 * waits on. In HostExample, login is followed by polling isOnline, and enterRoom by waiting for
 * onEnterRoom on the added listener.
 */
package com.taldelor;

import android.graphics.Bitmap;

import com.taldelor.bean.TaldelorMessage;
import com.taldelor.bean.TaldelorRoom;
import com.taldelor.bean.TaldelorTargetable;
import com.taldelor.bean.TaldelorUser;
import com.taldelor.media.WhineMode;
import com.taldelor.net.TaldelorRequestFuture;

import java.io.IOException;
import java.io.InputStream;

/** The voice chat for one user; Taldelor makes it. */
public interface TaldelorAPI {
	String getUsername();

	String getAppKey();

	void login();

	void logout();

	boolean isOnline();

	/** "taldelor_entered_rooms": the rooms entered; "taldelor_self_userid": the user's name. */
	Object getUserState(String key);

	void addLoginListener(TaldelorLoginListener listener);

	void removeLoginListener(TaldelorLoginListener listener);

	void removeAllLoginListener();

	void enterRoom(TaldelorRoom room);

	void leaveRoom(TaldelorRoom room);

	void sendMessageToTarget(TaldelorMessage message);

	void addChatListener(TaldelorChatListener listener);

	void removeChatListener(TaldelorChatListener listener);

	void removeAllChatListener();

	void addRoomListener(TaldelorRoomListener listener);

	void removeRoomListener(TaldelorRoomListener listener);

	void removeAllRoomListener();

	void addUserListener(TaldelorUserListener listener);

	void removeUserListener(TaldelorUserListener listener);

	void removeAllUserListener();

	TaldelorRequestFuture downloadRes(String downloadUrl, String savePath, TaldelorProgressListener listener) throws IOException;

	TaldelorRequestFuture getRoomList(int pageIndex);

	void getRoomUserList(TaldelorRoom room, int pageIndex);

	TaldelorRequestFuture getUserInfo(TaldelorUser user);

	TaldelorRequestFuture modifyUserInfo(TaldelorUser user, Bitmap avatar);

	TaldelorRequestFuture report(TaldelorUser reportTarget, int reason0123, String reason, TaldelorMessage message);

	TaldelorRequestFuture getHistoryMessage(TaldelorTargetable target, long fromMessageId, int limit, boolean loadFromMessageId);

	void startPlayStream(InputStream stream, TaldelorStreamPlayListener listener);

	void stopPlayStream();

	void setMute(boolean mute);

	/** toRoom: a live talk streamed to the room; else a voice message, given by onStopTalkTo. */
	boolean startTalkTo(TaldelorTargetable target, WhineMode mode, boolean toRoom, long maxRecordMillis);

	void stopTalk();
}
