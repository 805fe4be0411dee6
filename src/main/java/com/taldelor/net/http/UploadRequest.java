package com.taldelor.net.http;

import java.io.IOException;

/** Uploads a file's bytes; getUrl gives where it can be fetched, or null when it failed. */
public final class UploadRequest extends HttpRequest {
	private byte[] data;
	private String url;

	public void setData(byte[] data) {
		this.data = data;
	}

	public String getUrl() {
		return url;
	}

	@Override
	public void execute(String server) {
		try {
			// url stays null when the call throws. A null data falls to the String branch and is
			// sent as an empty string, not as a length.
			url = call(server + "upload", data).readUTF();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
