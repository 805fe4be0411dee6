/*
 * Fetches a user's nickname and avatar URL from the user path into a new user object. When the URL
 * is not empty, it loads the picture through a second request on the same queue and waits on it
 * through get. It then calls onUserLoaded with that object and a result code.
 */
package com.taldelor.net.task;

import com.taldelor.absl.AbsHttpQueue;
import com.taldelor.bean.TaldelorUser;
import com.taldelor.net.http.HttpRequest;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;

/** A user's info: nickname and avatar picture. */
public abstract class UserInfoTask extends HttpRequest {
	private final AbsHttpQueue queue;
	private TaldelorUser user;

	public UserInfoTask(AbsHttpQueue queue) {
		this.queue = queue;
	}

	public final void setUser(TaldelorUser user) {
		this.user = user;
	}

	public void onUserLoaded(TaldelorUser user, int resultCode) {
	}

	@Override
	public final void execute(String server) {
		// A new object is filled instead of the given user, so the caller's user is unchanged and
		// even a failed result still carries the username.
		final TaldelorUser loaded = new TaldelorUser(user.getUsername());
		int code = 0;
		try {
			DataInputStream in = call(server + "user", user.getUsername());
			loaded.setNickname(in.readUTF());
			final String avatarUrl = in.readUTF();
			if (avatarUrl.length() > 0) {
				// the picture is fetched the way uploads go: posted at once and waited for
				queue.post(new HttpRequest() {
					@Override
					public void execute(String server) {
						try {
							// If the avatar download fails, the error is only printed: the avatar
							// stays unset and the result code stays 0.
							loaded.setAvatar(readAll(new URL(avatarUrl).openStream()));
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}).get();
			}
		} catch (Exception e) {
			e.printStackTrace();
			code = 304;
		}
		onUserLoaded(loaded, code);
	}
}
