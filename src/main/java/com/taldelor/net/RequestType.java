/*
 * Maps each kind of request a client sends to the packet class that carries it, and builds a new
 * empty packet of that class on demand.
 */
package com.taldelor.net;

import com.taldelor.net.packet.EnterRoomRequest;
import com.taldelor.net.packet.LeaveRoomRequest;
import com.taldelor.net.packet.SendRoomMessageRequest;
import com.taldelor.net.packet.SendShortMessageRequest;
import com.taldelor.net.packet.SendVoiceRequest;
import com.taldelor.net.packet.UserListRequest;
import com.taldelor.net.packet.VoiceBeginRequest;
import com.taldelor.net.packet.VoiceEndRequest;

/** The requests a client sends to the chat server. */
public enum RequestType {
	C2U_REQ_ENTER_ROOM_API(EnterRoomRequest.class),
	C2U_REQ_LEAVE_ROOM_API(LeaveRoomRequest.class),
	C2U_REQ_SHORT_MSG_API(SendShortMessageRequest.class),
	C2U_REQ_ROOM_SENDMSG_API(SendRoomMessageRequest.class),
	C2U_REQ_USER_LIST_API(UserListRequest.class),
	C2U_REQ_ROOM_VOICEBEGIN_API(VoiceBeginRequest.class),
	C2U_REQ_ROOM_VOICEEND_API(VoiceEndRequest.class),
	C2U_REQ_ROOM_SENDVOICE_API(SendVoiceRequest.class);

	/**
	 * Fixed for each constant when it is declared. newRequest instantiates it on every call, so
	 * callers never share a packet.
	 */
	private final Class<? extends Packet> type;

	RequestType(Class<? extends Packet> type) {
		this.type = type;
	}

	/**
	 * Uses the class's no-argument constructor by reflection. A class without an accessible one,
	 * or whose constructor throws, gives an IllegalStateException that wraps the cause.
	 */
	public Packet newRequest() {
		try {
			return type.newInstance();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
