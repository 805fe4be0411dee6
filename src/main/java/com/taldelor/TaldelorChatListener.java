/*
 * Callbacks for chat events: messages sent and received, voice talks heard and spoken, and fetched
 * history. Each call names the appKey and login of the client it concerns, and resultCode reports
 * how an operation ended.
 */
package com.taldelor;

import com.taldelor.bean.TaldelorMessage;
import com.taldelor.bean.TaldelorTargetable;
import com.taldelor.bean.TaldelorVoiceMessage;
import com.taldelor.media.WhineMode;

import java.util.List;

public interface TaldelorChatListener {
	void onSendMessage(String appKey, String login, TaldelorMessage message, int resultCode);

	void onReceiveMessage(String appKey, String login, TaldelorMessage message);

	/**
	 * Together with onVoiceMessageEnd, this marks the start and end of an incoming talk from
	 * sender to receiver.
	 */
	void onReceiveVoiceMessage(String appKey, String login, TaldelorTargetable sender, TaldelorTargetable receiver);

	void onVoiceMessageEnd(String appKey, String login, TaldelorTargetable sender, TaldelorTargetable receiver);

	void onStartTalkTo(String appKey, String login, TaldelorTargetable receiver, WhineMode mode, boolean toRoom);

	/**
	 * Pairs with onStartTalkTo for the same receiver, mode and toRoom, and message holds the
	 * recorded clip.
	 */
	void onStopTalkTo(String appKey, String login, TaldelorTargetable receiver, WhineMode mode, boolean toRoom,
			TaldelorVoiceMessage message, long duration, int resultCode);

	void onGetHistoryMessages(String appKey, String login, TaldelorTargetable target, long fromMessageId,
			List<TaldelorMessage> messages, boolean inclusive, int resultCode);
}
