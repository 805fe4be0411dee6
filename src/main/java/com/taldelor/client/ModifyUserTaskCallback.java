/*
 * Relays the result of a profile change as onModifyUser to each user listener of the owning
 * ChatClient, posted on its handler after the base task's own handling.
 */
package com.taldelor.client;

import com.taldelor.TaldelorUserListener;
import com.taldelor.bean.TaldelorUser;
import com.taldelor.net.task.ModifyUserTask;

final class ModifyUserTaskCallback extends ModifyUserTask {
	
	final ChatClient chatClient;
	ModifyUserTaskCallback(ChatClient chatClient) {
		this.chatClient = chatClient;
	}

	@Override
	protected final void onUserModified(final TaldelorUser taldelorUser, final int resultCode) {
		super.onUserModified(taldelorUser, resultCode);
		
		chatClient.handler.postAbs(new Runnable() {
			
			@Override
			public void run() {
				// A cancelled future suppresses delivery. A failing listener does not stop the
				// others.
				if (!getFuture().isCancelled()) {
					for (TaldelorUserListener listener : chatClient.userListeners) {
						try {
							listener.onModifyUser(chatClient.appKey, chatClient.username, taldelorUser, resultCode);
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
