/*
 * Turns a finished history request into onGetHistoryMessages calls to each chat listener of the
 * owning ChatClient, posted on its handler. The target, fromMessageId and inclusive flag given by
 * getHistoryMessage are passed back unchanged, even when the request started one id later.
 */
package com.taldelor.client;

import com.taldelor.TaldelorChatListener;
import com.taldelor.bean.TaldelorMessage;
import com.taldelor.bean.TaldelorTargetable;
import com.taldelor.net.task.HistoryTask;

import java.util.ArrayList;

final class HistoryTaskCallback extends HistoryTask {
	final TaldelorTargetable target;
	final long fromMessageId;
	final boolean inclusive;
	final ChatClient chatClient;
	HistoryTaskCallback(ChatClient client, TaldelorTargetable target, long fromMessageId, boolean inclusive) {
		this.chatClient = client;
		this.target = target;
		this.fromMessageId = fromMessageId;
		this.inclusive = inclusive;
	}

	@Override
	public final void onHistoryLoaded(final ArrayList<TaldelorMessage> messageList, final int resultCode) {
		super.onHistoryLoaded(messageList, resultCode);
		
		chatClient.handler.postAbs(new Runnable() {
			
			@Override
			public void run() {
				// Nothing is delivered if the future was cancelled before the runnable ran. An
				// exception from one listener is printed, and the rest still get the call.
				if (!getFuture().isCancelled()) {
					for (TaldelorChatListener listener : chatClient.chatListeners) {
						try {
							listener.onGetHistoryMessages(chatClient.appKey, chatClient.username,
									target, fromMessageId, messageList,	inclusive, resultCode);
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
	}
}
