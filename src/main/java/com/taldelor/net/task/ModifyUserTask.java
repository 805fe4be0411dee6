/*
 * Posts the username, the nickname and the avatar's PNG bytes to the user/modify path. It then
 * calls onUserModified with the same user object and 0, or 304 on an IOException; the answer's
 * body is not read.
 */
package com.taldelor.net.task;

import android.graphics.Bitmap;

import com.taldelor.bean.TaldelorUser;
import com.taldelor.net.http.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/** Changes the user's own nickname and, when one is given, avatar (sent as PNG). */
public abstract class ModifyUserTask extends HttpRequest {
	private TaldelorUser user;
	private Bitmap avatar;

	public final void setParams(TaldelorUser user, Bitmap avatar) {
		this.user = user;
		this.avatar = avatar;
	}

	protected void onUserModified(TaldelorUser user, int resultCode) {
	}

	@Override
	public final void execute(String server) {
		ByteArrayOutputStream picture = new ByteArrayOutputStream();
		// Without an avatar an empty array is sent, written as length 0 with no bytes.
		if (avatar != null) {
			avatar.compress(Bitmap.CompressFormat.PNG, 100, picture);
		}
		int code = 0;
		try {
			// A null nickname is sent as an empty string, because call escapes null strings.
			call(server + "user/modify", user.getUsername(), user.getNickname(), picture.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
			code = 304;
		}
		onUserModified(user, code);
	}
}
