/*
 * Relays a loaded user profile as onGetUser to each user listener of the owning ChatClient, posted
 * on its handler after the base task's handling. The HTTP queue is passed to the base task.
 */
package com.taldelor.client;

import com.taldelor.TaldelorUserListener;
import com.taldelor.absl.AbsHttpQueue;
import com.taldelor.bean.TaldelorUser;
import com.taldelor.net.task.UserInfoTask;

final class UserInfoTaskCallback extends UserInfoTask {
	
	final ChatClient chatClient;
	
	UserInfoTaskCallback(ChatClient chatClient, AbsHttpQueue queue) {
		super(queue);
		this.chatClient = chatClient;
	}

	@Override
	public final void onUserLoaded(final TaldelorUser user, final int resultCode) {
		super.onUserLoaded(user, resultCode);
		chatClient.handler.postAbs(new Runnable() {
			
			@Override
			public void run() {
				// Delivery is skipped when the future was cancelled. A failing listener does not
				// stop the rest.
				if (!getFuture().isCancelled()) {
					for (TaldelorUserListener listener : chatClient.userListeners) {
						try {
							listener.onGetUser(chatClient.appKey, chatClient.username, user, resultCode);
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
