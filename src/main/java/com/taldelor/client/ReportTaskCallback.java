/*
 * Relays a report result as onReport to each user listener of the owning ChatClient, posted on its
 * handler. The reported user given at construction is passed back with the result code.
 */
package com.taldelor.client;

import com.taldelor.TaldelorUserListener;
import com.taldelor.bean.TaldelorUser;
import com.taldelor.net.task.ReportTask;

final class ReportTaskCallback extends ReportTask {
	
	final TaldelorUser user;
	final ChatClient chatClient;
	ReportTaskCallback(ChatClient chatClient, TaldelorUser user) {
		this.chatClient = chatClient;
		this.user = user;
	}

	@Override
	public final void onReported(final int resultCode) {
		super.onReported(resultCode);
		
		chatClient.handler.postAbs(new Runnable() {
			
			@Override
			public void run() {
				// Nothing is delivered once the future is cancelled.
				if (!getFuture().isCancelled()) {
					for (TaldelorUserListener listener : chatClient.userListeners) {
						try {
							listener.onReport(chatClient.appKey, chatClient.username, user, resultCode);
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
