/*
 * Delivers a loaded room page as onGetRoomList to each room listener of the owning ChatClient,
 * posted on its handler. The page is labelled with the page index from getRoomList, not the item
 * offset the task was given.
 */
package com.taldelor.client;

import com.taldelor.TaldelorRoomListener;
import com.taldelor.bean.TaldelorRoom;
import com.taldelor.net.task.RoomListTask;

import java.util.List;

final class RoomListTaskCallback extends RoomListTask {
	
	final int pageNum;
	final ChatClient chatClient;
	
	RoomListTaskCallback(ChatClient client, String user, int page) {
		this.chatClient = client;
		this.pageNum = page;
	}
	
	@Override
	public final void onRoomListLoaded(final List<TaldelorRoom> result, final int resultCode) {
		super.onRoomListLoaded(result, resultCode);
		
		chatClient.handler.postAbs(new Runnable() {
			
			@Override
			public void run() {
				// A cancelled future delivers nothing. An exception from one listener is printed,
				// and the others still run.
				if (!getFuture().isCancelled()) {
					for (TaldelorRoomListener listener : chatClient.roomListeners) {
						try {
							listener.onGetRoomList(chatClient.appKey, chatClient.username, 
									pageNum, result, resultCode);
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
