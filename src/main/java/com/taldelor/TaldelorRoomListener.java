/*
 * Callbacks for room operations: entering and leaving a room, and the paged lists of rooms and of
 * a room's users.
 */
package com.taldelor;

import com.taldelor.bean.TaldelorRoom;
import com.taldelor.bean.TaldelorUser;

import java.util.List;

public interface TaldelorRoomListener {
	void onEnterRoom(String appKey, String login, TaldelorRoom room, long lastMessageId, int resultCode);

	void onLeaveRoom(String appKey, String login, TaldelorRoom room, int resultCode);

	void onGetRoomList(String appKey, String login, int pageIndex, List<TaldelorRoom> roomList, int resultCode);

	void onGetRoomUserList(String appKey, String login, TaldelorRoom room, int pageIndex, List<TaldelorUser> users, int resultCode);
}
