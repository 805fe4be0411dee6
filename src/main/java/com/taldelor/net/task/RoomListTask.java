/*
 * Asks the rooms path for up to 16 rooms starting from the set offset and builds a room from each
 * returned long id. It then calls onRoomListLoaded with the rooms and 0, or with those read so far
 * and 304.
 */
package com.taldelor.net.task;

import com.taldelor.bean.TaldelorRoom;
import com.taldelor.net.http.HttpRequest;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** One page of the server's rooms, from an offset. */
public abstract class RoomListTask extends HttpRequest {
	private static final int PAGE_ROOMS = 16;
	private int offset;

	public final void setOffset(int offset) {
		this.offset = offset;
	}

	public void onRoomListLoaded(List<TaldelorRoom> result, int resultCode) {
	}

	@Override
	public final void execute(String server) {
		ArrayList<TaldelorRoom> rooms = new ArrayList<TaldelorRoom>();
		int code = 0;
		try {
			// To get the next page the caller adds 16 to the offset; a count of zero gives an
			// empty list with code 0.
			DataInputStream in = call(server + "rooms", offset, PAGE_ROOMS);
			for (int n = in.readInt(); n > 0; n--) {
				rooms.add(new TaldelorRoom(in.readLong()));
			}
		} catch (IOException e) {
			e.printStackTrace();
			code = 304;
		}
		onRoomListLoaded(rooms, code);
	}
}
