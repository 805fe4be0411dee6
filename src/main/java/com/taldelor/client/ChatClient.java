/*
 * Implements the chat client API over one ChatSession. Room enter and leave, messages, mic
 * requests and voice data go out as packets through the session. Room lists, user info, profile
 * edits, reports, history and downloads go out as tasks on the HTTP queue, and each returns a
 * TaldelorRequestFuture. The session is built in the constructor with the entered-room table and
 * the listener lists, so listeners added here are the ones it notifies. Voice talk uses the
 * singleton VoiceRecorder, whose extras carry the target, sender, mode, buffered message and stop
 * flag from startTalkTo into the recorder callbacks. Listener results are posted as runnables on
 * the handler.
 */
package com.taldelor.client;

import android.graphics.Bitmap;
import android.util.Log;

import com.taldelor.TaldelorAPI;
import com.taldelor.TaldelorChatListener;
import com.taldelor.TaldelorLoginListener;
import com.taldelor.TaldelorProgressListener;
import com.taldelor.TaldelorRoomListener;
import com.taldelor.TaldelorStreamPlayListener;
import com.taldelor.TaldelorUserListener;
import com.taldelor.absl.AbsBundle;
import com.taldelor.absl.AbsContext;
import com.taldelor.absl.AbsHandler;
import com.taldelor.absl.AbsHttpQueue;
import com.taldelor.bean.TaldelorImageMessage;
import com.taldelor.bean.TaldelorMessage;
import com.taldelor.bean.TaldelorRoom;
import com.taldelor.bean.TaldelorTargetType;
import com.taldelor.bean.TaldelorTargetable;
import com.taldelor.bean.TaldelorTextMessage;
import com.taldelor.bean.TaldelorUser;
import com.taldelor.bean.TaldelorVoiceMessage;
import com.taldelor.media.WhineMode;
import com.taldelor.media.PlaybackControl;
import com.taldelor.media.RecordListener;
import com.taldelor.media.StreamPlayer;
import com.taldelor.media.VoicePlayer;
import com.taldelor.media.VoiceRecorder;
import com.taldelor.net.ChatSession;
import com.taldelor.net.TaldelorRequestFuture;
import com.taldelor.net.RequestType;
import com.taldelor.net.types.MessageType;
import com.taldelor.net.task.DownloadTask;
import com.taldelor.net.task.HistoryTask;
import com.taldelor.net.task.ModifyUserTask;
import com.taldelor.net.task.ReportTask;
import com.taldelor.net.task.RoomListTask;
import com.taldelor.net.task.UserInfoTask;
import com.taldelor.net.packet.EnterRoomRequest;
import com.taldelor.net.packet.LeaveRoomRequest;
import com.taldelor.net.packet.SendRoomMessageRequest;
import com.taldelor.net.packet.SendShortMessageRequest;
import com.taldelor.net.packet.SendVoiceRequest;
import com.taldelor.net.packet.UserListRequest;
import com.taldelor.net.packet.VoiceBeginRequest;
import com.taldelor.net.packet.VoiceEndRequest;
import com.taldelor.utils.StringUtil;
import com.taldelor.utils.TimeUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Besides the public API, the class is its own room listener, chat callback, stream playback
 * control and recorder listener, so session, stream player and recorder events all return here.
 */
public final class ChatClient implements TaldelorAPI, TaldelorRoomListener, ChatCallback,  
		PlaybackControl, RecordListener {
	
	/**
	 * Shared with the session, which adds and removes rooms. getUserState copies it while holding
	 * its lock.
	 */
	private Hashtable<Long, TaldelorRoom> enteredRooms = new Hashtable<Long, TaldelorRoom>();
	/**
	 * Set by a successful startTalkTo. Cleared by stopVoiceTalk, onRecordStopped or a refused mic
	 * answer. While it is set, a second startTalkTo returns false.
	 */
	private boolean talking = false;
	/**
	 * Chooses the voice path. When true, recorded data is streamed to the room. When false, it is
	 * buffered into a TaldelorVoiceMessage.
	 */
	private boolean talkingToRoom = false;
	
	private AbsContext context;
	private ChatSession session; 
	/**
	 * appKey and username are package-visible so the task callbacks can pass them to listeners.
	 */
	String appKey;
	String username;
	
	private ArrayList<TaldelorLoginListener> loginListeners = new ArrayList<TaldelorLoginListener>();
	/**
	 * Package-visible so the task callbacks can walk these lists on the handler. Add and remove
	 * lock the list itself.
	 */
	ArrayList<TaldelorRoomListener> roomListeners = new ArrayList<TaldelorRoomListener>();
	ArrayList<TaldelorChatListener> chatListeners = new ArrayList<TaldelorChatListener>();
	ArrayList<TaldelorUserListener> userListeners = new ArrayList<TaldelorUserListener>();
	/**
	 * Holds only this client. It is handed to the session as its state callback list.
	 */
	private ArrayList<ChatCallback> stateCallbacks = new ArrayList<ChatCallback>();
	
	/**
	 * Every listener notification in this class and in the task callbacks is posted through this
	 * handler.
	 */
	AbsHandler handler;
	
    private AbsBundle bundle;
	private AbsHttpQueue httpQueue;
	public ChatClient(AbsContext context, String appKey, String username, AbsBundle bundle, AbsHandler handler, AbsHttpQueue httpQueue) {
		
		// Registering this instance as its own room listener lets it receive onStartTalk and
		// onStopTalk from the session.
		stateCallbacks.add(this);
		addRoomListener(this);
		this.context = context;
		this.bundle = bundle;
		this.httpQueue = httpQueue;
		// The session gets the same list objects, not copies, so later add and remove calls here
		// change what it notifies.
		session = new ConnectionEventHandler(context, this, bundle, enteredRooms, loginListeners, roomListeners, chatListeners, userListeners, stateCallbacks, this.httpQueue, handler);
		this.appKey = appKey;
		this.username = username;
		this.handler = handler;
	}
	
	@SuppressWarnings("unused")
	private String sessionKey() {
		return appKey + username;
	}
	
	@Override
	public final String getUsername() {
		return username;
	}
	@Override
	public final String getAppKey() {
		return appKey;
	}

	@Override
	public final void login() {
		session.connect();
	}

	@Override
	public final void logout() {
		session.close();
	}
	
	@Override
	public final boolean isOnline() {
		return session.isConnected();
	}
	
	@Override
	public final Object getUserState(String key) {
		// The rooms are copied while holding the table's lock, so the caller gets a list that
		// later enter or leave replies do not change.
		if ("taldelor_entered_rooms".equals(key)) {
			Enumeration<TaldelorRoom> elements;
			ArrayList<TaldelorRoom> roomList = new ArrayList<TaldelorRoom>();
			synchronized(enteredRooms) {
				elements = enteredRooms.elements();
				while (elements.hasMoreElements()) {
					roomList.add(elements.nextElement());
				}
			}
			return roomList;
		}
		if ("taldelor_self_userid".equals(key)) {
			// The user's own id, the name it logged in with. Unknown keys return null.
			return username;
		}
		
		return null;
	}
	
	@Override
	public final void addLoginListener(TaldelorLoginListener listener) {
		if (listener == null)
			return;
		
		synchronized(loginListeners) {
			// A null listener is ignored, and adding the same listener twice keeps one entry. The
			// other add methods follow the same rule.
			if (!loginListeners.contains(listener))
				loginListeners.add(listener);
		}
	}

	@Override
	public final void removeLoginListener(TaldelorLoginListener listener) {
		if (listener == null)
			return;
		
		synchronized(loginListeners) {
			loginListeners.remove(listener);
		}
	}
	
	@Override
	public final void enterRoom(TaldelorRoom taldelorRoom) {			
		// Room id 0 is accepted; only negative ids and null are rejected. The room object rides
		// along as the request tag.
		if ( taldelorRoom == null || taldelorRoom.getRoomID() < 0) {
			throw new InvalidParameterException("invalid room." + taldelorRoom);
		}		
		
		EnterRoomRequest req = (EnterRoomRequest) RequestType.C2U_REQ_ENTER_ROOM_API.newRequest();
		req.setRoomId(taldelorRoom.getRoomID());
		req.setTag(taldelorRoom);
		session.sendPacket(req);
	}

	@Override
	public final void leaveRoom(TaldelorRoom taldelorRoom) {
		if ( taldelorRoom == null || taldelorRoom.getRoomID() < 0) {
			throw new InvalidParameterException("invalid room." + taldelorRoom);
		}		
		
		LeaveRoomRequest req = (LeaveRoomRequest) RequestType.C2U_REQ_LEAVE_ROOM_API.newRequest();
		req.setRoomId(taldelorRoom.getRoomID());
		req.setTag(taldelorRoom);
		session.sendPacket(req);
	}

	@Override
	public final void sendMessageToTarget(TaldelorMessage message) {
		// The message goes into the request tag under the key "message". A target type other than
		// user or room matches no case, and nothing is sent.
		TaldelorTargetType targetType = TaldelorTargetType.getTargetType(message.getTarget());
		switch (targetType) {
		case TALDELOR_USER:
			SendShortMessageRequest req = (SendShortMessageRequest)RequestType.C2U_REQ_SHORT_MSG_API.newRequest();
			Map<String, Object> requestHeaders = new HashMap<String, Object>();
			requestHeaders.put("message", message);
			req.setTag(requestHeaders);
			session.sendPacket(req);
			break;
		case TALDELOR_ROOM:
			SendRoomMessageRequest req2 = (SendRoomMessageRequest)RequestType.C2U_REQ_ROOM_SENDMSG_API.newRequest();
			HashMap<String, Object> requestHeaders2 = new HashMap<String, Object>();
			requestHeaders2.put("message", message);
			req2.setTag(requestHeaders2);
			session.sendPacket(req2);
			break;
		}
	}

	@Override
	public final void addChatListener(TaldelorChatListener listener) {
		if (listener == null)
			return;
		
		synchronized(chatListeners) {
			if (!chatListeners.contains(listener))
				chatListeners.add(listener);
		}
	}

	@Override
	public final void removeChatListener(TaldelorChatListener listener) {
		if (listener == null)
			return;
		
		synchronized(chatListeners) {
			chatListeners.remove(listener);
		}
	}

	@Override
	public final void addRoomListener(TaldelorRoomListener listener) {
		if (listener == null)
			return;
		
		synchronized(roomListeners) {
			if (!roomListeners.contains(listener))
				roomListeners.add(listener);
		}
	}

	@Override
	public final void removeRoomListener(TaldelorRoomListener listener) {
		if (listener == null)
			return;
		
		synchronized(roomListeners) {
			roomListeners.remove(listener);
		}
	}

	@Override
	public final TaldelorRequestFuture downloadRes(String downloadUrl, String savePath, TaldelorProgressListener listener) throws IOException {
		
		// A null or empty URL fails here, before anything is queued.
		if (StringUtil.isEmpty(downloadUrl)) {
			throw new IOException("downloadUrl is null");
		}
		DownloadTask downloadTask = new DownloadTask(appKey, username, downloadUrl, savePath, listener);
		// The task is posted and given its future while its own lock is held. The task callbacks
		// later read this future through getFuture() to check for cancellation.
		synchronized(downloadTask) {
			TaldelorRequestFuture future = httpQueue.postInqueue(downloadTask);
			downloadTask.setFuture(future);
			return future;
		}
	}
	
	@Override
	public final TaldelorRequestFuture getRoomList(int pageIndex) {

		if (pageIndex < 0) {
			throw new IllegalArgumentException("invalid pageNum." + pageIndex);
		}
		
		RoomListTask task = new RoomListTaskCallback(this, username, pageIndex);
		// The page index becomes an item offset of pageIndex × 16, so page 3 asks from offset 48.
		// The listener still gets the page index.
		task.setOffset(pageIndex << 4);
		synchronized(task) {
			TaldelorRequestFuture future = httpQueue.post(task);
			task.setFuture(future);
			return future;
		}		
	}
	
	@Override
	public final TaldelorRequestFuture getUserInfo(TaldelorUser user) {
		if (user == null) {
			throw new IllegalArgumentException("invalid user." + user);
		}
		// This task callback is given the queue as well, which it passes to its base task.
		UserInfoTask task = new UserInfoTaskCallback(this, httpQueue);
		task.setUser(user);
		synchronized(task) {
			TaldelorRequestFuture future = httpQueue.postInqueue(task);
			task.setFuture(future);
			return future;
		}
	}

	@Override
	public final TaldelorRequestFuture modifyUserInfo(TaldelorUser taldelorUser, Bitmap avatar) {

		// Only the logged-in user's own profile can be modified. A null username on taldelorUser
		// throws NullPointerException.
		if (taldelorUser == null || !taldelorUser.getUsername().equals(username)) {
			throw new IllegalArgumentException("invalid user." + taldelorUser);
		}
		ModifyUserTask task = new ModifyUserTaskCallback(this);
		task.setParams(taldelorUser, avatar);
		synchronized(task) {
			TaldelorRequestFuture future = httpQueue.postInqueue(task);
			task.setFuture(future);
			return future;
		}
	}
	
	@Override
	public final void getRoomUserList(TaldelorRoom room, int pageIndex) {

		if (room == null || room.getRoomID() < 0) {
			throw new IllegalArgumentException("invalid room." + room);
		}
		if (pageIndex < 0) {
			throw new IllegalArgumentException("invalid pageNum." + pageIndex);
		}
		
		UserListRequest req = (UserListRequest)RequestType.C2U_REQ_USER_LIST_API.newRequest();
		// The page index is sent as a byte, so only 0 to 127 arrive unchanged; 300 would be sent
		// as 44. The tag map keeps the room and the int page for the reply.
		req.setParams(room.getRoomID(), (byte)pageIndex);
		Map<String, Object> requestHeaders = new HashMap<String, Object>();
		requestHeaders.put("room", room);
		requestHeaders.put("page", pageIndex);
		req.setTag(requestHeaders);
		this.session.sendPacket(req);
	}
	
	@Override
	public final TaldelorRequestFuture report(TaldelorUser reportTarget, int reason0123, String reason, TaldelorMessage message) {
		
		//1、reportTarget is not null
		//2、message is not null
		//3、current only target_room is allowed
		
		if (StringUtil.isEmpty(reportTarget.getUsername()) || message == null) {
			throw new NullPointerException("reportTarget's username is null");
		}
		if (!(message.getTarget() instanceof TaldelorRoom)) {
			throw new UnsupportedOperationException("only support report room message");
		}
		reason = StringUtil.escapeNull(reason);
		
		ReportTask task = new ReportTaskCallback(this, reportTarget);
		
		// The sender check runs after the task is built, but before anything is posted.
		if (message.getSender() == null) {
			throw new IllegalArgumentException("message dont include sender");
		}
		if (!message.getSender().getUsername().equals(reportTarget.getUsername())) {
			throw new IllegalArgumentException("message sender's username dont match reportTarget's username");
		}
		// Each message kind is reported with its MessageType ordinal: text messages with their
		// text, voice and image messages with their download URL.
		if (message instanceof TaldelorTextMessage) {
			task.setReport(reason0123, reason, MessageType.EMT_TEXT.ordinal(), ((TaldelorTextMessage) message).getText(), 
					reportTarget.getUsername(), message.getRecordID());
		}
		else if (message instanceof TaldelorVoiceMessage) {
			task.setReport(reason0123, reason, MessageType.EMT_VOICEFILE_EX.ordinal(), 
					((TaldelorVoiceMessage) message).getDownloadUrl(), reportTarget.getUsername(), message.getRecordID());
		}
		else if (message instanceof TaldelorImageMessage) {
			task.setReport(reason0123, reason, MessageType.EMT_PICEX.ordinal(), 
					((TaldelorImageMessage) message).getDownloadUrl(), reportTarget.getUsername(), message.getRecordID());
		}
		
		synchronized(task) {
			TaldelorRequestFuture future = httpQueue.postInqueue(task);
			task.setFuture(future);
			return future;
		}
	}

	@Override
	public final void addUserListener(TaldelorUserListener listener) {
		if (listener == null)
			return;
		
		synchronized(userListeners) {
			if (!userListeners.contains(listener))
				userListeners.add(listener);
		}
	}

	@Override
	public final void removeUserListener(TaldelorUserListener listener) {
		if (listener == null)
			return;
		
		synchronized(userListeners) {
			userListeners.remove(listener);
		}
	}

	@SuppressWarnings("unused")
	private void beginVoiceInRoom(TaldelorRoom room) {
		if (room == null) {
			throw new InvalidParameterException("invalid room." + room);
		}
		VoiceBeginRequest req = (VoiceBeginRequest) RequestType.C2U_REQ_ROOM_VOICEBEGIN_API.newRequest();
		req.setRoomId(room.getRoomID());
		req.setTag(room);
		session.sendPacket(req);
	}
	
	/**
	 * Sends the voice-end packet for a room, tagged with the room. It is called from
	 * onRecordStopped and stopVoiceTalk when room talk ends.
	 */
	private void endVoiceInRoom(TaldelorRoom room) {
		if (room == null) {
			throw new InvalidParameterException("invalid room." + room);
		}
		VoiceEndRequest req = (VoiceEndRequest) RequestType.C2U_REQ_ROOM_VOICEEND_API.newRequest();
		req.setRoomId(room.getRoomID());
		req.setTag(room);
		session.sendPacket(req);
	}
	
	/**
	 * Each recorded chunk is sent at once as its own packet. The duration is divided by 20 with
	 * integer truncation, so 130 ms is sent as 6.
	 */
	private void sendVoiceToRoom(TaldelorRoom room, byte[] data, int offset, int length, long duration) {
		if (room == null) {
			throw new InvalidParameterException("invalid room." + room);
		}
		SendVoiceRequest req = (SendVoiceRequest) RequestType.C2U_REQ_ROOM_SENDVOICE_API.newRequest();
		req.setVoiceData(room.getRoomID(), (int) (duration / 20), data, offset, length);
		req.setTag(room);
		session.sendPacket(req);
	}

	@Override
	public final void removeAllLoginListener() {
		synchronized(loginListeners) {
			loginListeners.clear();
		}
	}

	@Override
	public final void removeAllChatListener() {
		synchronized(chatListeners) {
			chatListeners.clear();
		}
	}

	@Override
	public final void removeAllRoomListener() {
		// This also removes the client itself, which the constructor added as a room listener.
		synchronized(roomListeners) {
			roomListeners.clear();
		}
	}
	
	@Override
	public final void removeAllUserListener() {
		synchronized(userListeners) {
			userListeners.clear();
		}
	}
	
	@Override
	public final TaldelorRequestFuture getHistoryMessage(TaldelorTargetable target, long fromMessageId, int limit, boolean loadFromMessageId) {
		
		if (target == null) {
			throw new NullPointerException("TaldelorTargetable is null");
		}
		if (!(target instanceof TaldelorRoom)) {
			throw new UnsupportedOperationException("only support get room messagelist");
		}
		
		// A zero fromMessageId or a zero limit sends no request. Chat listeners get an empty list
		// with code 0 on the handler, and the returned future wraps a runnable that does nothing.
		if (fromMessageId == 0 || limit == 0) {

			handler.postAbs(new Runnable() {
				
				@Override
				public void run() {
					for (TaldelorChatListener listener : chatListeners) {
						try {
							listener.onGetHistoryMessages(appKey, username, 
									target, fromMessageId, new ArrayList<TaldelorMessage>(), loadFromMessageId, 0);
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
			return new TaldelorRequestFuture(new Runnable() {
				
				@Override
				public void run() {
				}
			});
		}
		
		HistoryTask task = new HistoryTaskCallback(this, target, fromMessageId, loadFromMessageId);
		long fromID;
		if (fromMessageId == 0) {
			fromID = 0;
		}
		else {
			// With loadFromMessageId true the request starts one id later, so 500 becomes 501;
			// otherwise 500 is used as given. Listeners are still told the original fromMessageId.
			fromID = loadFromMessageId ? fromMessageId + 1 : fromMessageId;
		}
		task.setParams(context, target, fromID, limit, bundle);
		
		synchronized(task) {
			TaldelorRequestFuture future = httpQueue.postInqueue(task);
			task.setFuture(future);
			return future;
		}
	}
	
	/**
	 * Set by startPlayStream. The playback callbacks start, setVolume and stop forward to it,
	 * because this client is the stream player's listener.
	 */
	private TaldelorStreamPlayListener streamListener;
	@Override
	public final void startPlayStream(InputStream stream, TaldelorStreamPlayListener taldelorStreamPlayListener) {
		// Any running stream is stopped before the listener is replaced. The voice player stays
		// silent while the stream plays, until stop() turns its sound back on.
		StreamPlayer.getInstance().stop();
		streamListener = taldelorStreamPlayListener;
		VoicePlayer.getInstance().setSilent(true);
		StreamPlayer.getInstance().setListener(this);
		StreamPlayer.getInstance().play(stream);
	}
	
	@Override
	public final void stopPlayStream() {
		StreamPlayer.getInstance().stop();
	}
	
	@Override
	public final void onRecordStarted(VoiceRecorder recorder) {
		// Voice playback is paused for the whole recording. onRecordStopped unpauses it.
		VoicePlayer.getInstance().setPaused(true);
		// Only direct talk buffers audio. It builds a message with a random UUID id, the current
		// time, the target from extra A and the sender from extra B, and stores it as extra C.
		if (!talkingToRoom) {
			TaldelorVoiceMessage voiceMessage = new TaldelorVoiceMessage(UUID.randomUUID().toString(), TimeUtil.getCurrentTime(), 
					(TaldelorTargetable)recorder.getExtraA(), (TaldelorUser) recorder.getExtraB());
			recorder.setExtraC(voiceMessage);
			voiceMessage.setDuration(0);
			voiceMessage.setVoiceData(new ByteArrayOutputStream());
		}
		
		final TaldelorTargetable target = (TaldelorTargetable) recorder.getExtraA();
		final WhineMode mode = (WhineMode) recorder.getExtraD();
		// talkingToRoom is captured now because it may change before the posted runnable runs.
		final boolean toRoom = talkingToRoom;
		handler.postAbs(new Runnable() {
			
			@Override
			public void run() {
				for (TaldelorChatListener listener : chatListeners) {
					try {
						listener.onStartTalkTo(appKey, username, target, mode, toRoom);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	@Override
	public final void onRecordData(VoiceRecorder recorder, byte[] buf, int offset, int length, long duration) {
		// In room talk each chunk is sent right away. In direct talk it is appended to the buffer,
		// and the durations add up, so three 200 ms chunks give 600 ms.
		if (talkingToRoom) {
			sendVoiceToRoom((TaldelorRoom)recorder.getExtraA(), buf, 0, length, duration);
		}
		else {
			TaldelorVoiceMessage voiceMessage = (TaldelorVoiceMessage) recorder.getExtraC();
			voiceMessage.getVoiceData().write(buf, 0, length);
			voiceMessage.setDuration(voiceMessage.getDuration() + duration);
		}
	}

	@Override
	public final void onRecordStopped(VoiceRecorder recorder, final Exception error) {
		VoicePlayer.getInstance().setPaused(false);
		
		if (talkingToRoom) {
			endVoiceInRoom((TaldelorRoom)recorder.getExtraA());
		}
		
		// The message comes from extra C. The duration given to listeners is the recorder's
		// getSentMillis, not the summed message duration.
		final TaldelorVoiceMessage message = (TaldelorVoiceMessage) recorder.getExtraC();
		final TaldelorTargetable target = (TaldelorTargetable) recorder.getExtraA();
		final WhineMode mode = (WhineMode) recorder.getExtraD();
		final boolean toRoom = talkingToRoom;
		// Extra E is the flag stored by stopVoiceTalk before it stopped the recorder.
		final boolean unfinished = ((Boolean)recorder.getExtraE()).booleanValue();
		
		final long duration = recorder.getSentMillis();
		handler.postAbs(new Runnable() {
			
			@Override
			public void run() {
				
				int code;
				if (error == null) {
					// Code 504 marks a stop forced by onStopTalk, 600 marks a recorder error,
					// and 0 marks a normal stop.
					code = unfinished ? 504 : 0;
				}
				else {
					code = 600;
				}
				for (TaldelorChatListener listener : chatListeners) {
					try {						
						listener.onStopTalkTo(appKey, username, target, 
								mode, toRoom, message, duration, code);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		
		// Clearing the flag lets the next startTalkTo proceed.
		talking = false;
	}
	
	/**
	 * These room-listener methods do nothing here. The client registers itself as a room listener
	 * only for the talk callbacks.
	 */
	@Override
	public void onEnterRoom(String appKey, String username, TaldelorRoom room, long userID, int code) {
	}
	
	@Override
	public void onLeaveRoom(String appKey, String username, TaldelorRoom room, int code) {
	}

	@Override
	public void onGetRoomList(String appKey, String username, int index, List<TaldelorRoom> list, int code) {
	}

	@Override
	public void onGetRoomUserList(String appidName, String ownerName, TaldelorRoom room, int index, List<TaldelorUser> list, int code) {
	}

	/**
	 * This is the answer to the mic request sent by startTalkTo. It acts only while a room talk is
	 * still open. Code 0 starts recording. Any other code stops the recorder and gives listeners
	 * onStopTalkTo with no message, zero duration and that code.
	 */
	@Override
	public void onStartTalk(final String appidName, final String ownerName, final int resultCode) {
		Log.d("", "request mic : " + resultCode);
		if (resultCode == 0) {
			if (talkingToRoom && talking) {
				VoiceRecorder.getInstance().start();
				VoiceRecorder.getInstance().setListener(this);
			}
		}
		else {
			if (talkingToRoom && talking) {
				VoiceRecorder.getInstance().stop();
				final TaldelorTargetable target = (TaldelorTargetable) VoiceRecorder.getInstance().getExtraA();
				final WhineMode mode = (WhineMode) VoiceRecorder.getInstance().getExtraD();
				handler.postAbs(new Runnable() {
					
					@Override
					public void run() {
						for (TaldelorChatListener listener : chatListeners) {
							try {						
								listener.onStopTalkTo(appidName, ownerName, target, 
										mode, true, null, 0, resultCode);
							}
							catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
				
				talking = false;
			}
		}
	}

	@Override
	public void onStopTalk(int resultCode) {
		// Only code 504 during an open room talk acts. The stop is marked unfinished, so
		// stopVoiceTalk sends no end packet and onRecordStopped reports 504.
		if (resultCode == 504 && talkingToRoom && talking) {
			stopVoiceTalk(true);
		}
	}
	
	@Override
	public void setMute(boolean mute) {
		VoicePlayer.getInstance().setMuted(mute);
	}

	/**
	 * start, setVolume and stop are called by the stream player and are forwarded to
	 * streamListener if one is set.
	 */
	@Override
	public void start() {
		if (streamListener != null) {
			streamListener.onPlayStart();
		}
	}

	@Override
	public void setVolume(float volume) {
		if (streamListener != null) {
			streamListener.onPlaying(volume);
		}
	}

	@Override
	public void stop() {
		// Turns voice playback back on, which startPlayStream had silenced.
		VoicePlayer.getInstance().setSilent(false);
		if (streamListener != null) {
			streamListener.onPlayStop();
		}
	}
	
	@Override
	public final boolean startTalkTo(TaldelorTargetable target, WhineMode mode, boolean toRoom, long maxRecordMillis) {

		// Returns false while a talk is open or the recorder is still running.
		if (talking || !VoiceRecorder.getInstance().isStopped()) {
			return false;
		}
		StreamPlayer.getInstance().stop();		
		talking = true;
		talkingToRoom = toRoom;
		
		// The extras set here are read back in onRecordStarted, onRecordData, onRecordStopped and
		// onStartTalk.
		VoiceRecorder.getInstance().setExtraA(target);
		VoiceRecorder.getInstance().setExtraB(new TaldelorUser(username));
		VoiceRecorder.getInstance().setExtraD(mode);
		
		// The recorder takes its level and mode from the mode's pitch and tempo.
		VoiceRecorder.getInstance().setLevel(mode.getPitch());
		VoiceRecorder.getInstance().setMode(mode.getTempo());
		VoiceRecorder.getInstance().setMaxDurationMs(maxRecordMillis);
		
		if (toRoom) {
			// recording starts once the mic request is answered (see onStartTalk)
			TaldelorRoom room = target instanceof TaldelorRoom ? (TaldelorRoom) target : null;
			// A null or non-room target is refused, and the talk is not left open.
			if (room == null) {
				talking = false;
				throw new InvalidParameterException("invalid room." + target);
			}
			VoiceBeginRequest req = (VoiceBeginRequest) RequestType.C2U_REQ_ROOM_VOICEBEGIN_API.newRequest();
			req.setRoomId(room.getRoomID());
			req.setTag(room);
			session.sendPacket(req);
		}
		else {
		
			// Direct talk records at once, without a mic request.
			VoiceRecorder.getInstance().start();
			VoiceRecorder.getInstance().setListener(this);
		}
		return true;
	}

	@Override
	public final void stopTalk() {
		// A stop from the caller counts as finished, so a stop without a recorder error reports
		// code 0.
		stopVoiceTalk(false);
	}
	
	/**
	 * The flag is stored as extra E before the recorder stops, so onRecordStopped can read it. If
	 * room talk is open but the recorder is already stopped, for example while waiting for
	 * onStartTalk, a finished stop sends the voice-end packet here.
	 */
	private void stopVoiceTalk(boolean unfinished) {
		VoiceRecorder.getInstance().setExtraE(Boolean.valueOf(unfinished));
		if (talking && talkingToRoom) {
			if (VoiceRecorder.getInstance().isStopped()) {
				if (!unfinished) {
					endVoiceInRoom((TaldelorRoom) VoiceRecorder.getInstance().getExtraA());
				}
			}
		}
		VoiceRecorder.getInstance().stop();
		talking = false;
	}
}
