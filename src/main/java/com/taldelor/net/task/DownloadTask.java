/*
 * Streams a URL's body in 4096-byte chunks, writing each chunk to the file when a save path is set
 * and passing it with running totals to the listener. At the end it reports code 0, or 304 when
 * any IOException occurs; the server argument is not used.
 */
package com.taldelor.net.task;

import com.taldelor.TaldelorProgressListener;
import com.taldelor.net.http.HttpRequest;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URL;

/** Fetches a file, to savePath when there is one; the listener gets each chunk, then the result. */
public class DownloadTask extends HttpRequest {
	private final String appKey;
	private final String username;
	private final String url;
	private final String savePath;
	private final TaldelorProgressListener listener;

	public DownloadTask(String appKey, String username, String url, String savePath, TaldelorProgressListener listener) {
		this.appKey = appKey;
		this.username = username;
		this.url = url;
		this.savePath = savePath;
		this.listener = listener;
	}

	@Override
	public final void execute(String server) {
		int code = 0;
		try {
			URLConnection connection = new URL(url).openConnection();
			// getContentLength returns -1 when the length is unknown, so a listener must accept a
			// total that is smaller than done.
			long total = connection.getContentLength();
			InputStream in = connection.getInputStream();
			OutputStream file = savePath == null ? null : new FileOutputStream(savePath);
			byte[] buffer = new byte[4096];
			long done = 0;
			// The loop stops on a read of 0 or -1. The buffer is reused for every chunk, so a
			// listener must copy any bytes it needs to keep after the call.
			for (int n; (n = in.read(buffer)) > 0;) {
				if (file != null) {
					file.write(buffer, 0, n);
				}
				done += n;
				listener.onProgressUpdate(appKey, username, url, savePath, total, done, buffer, 0, n);
			}
			in.close();
			if (file != null) {
				file.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			code = 304;
		}
		// This runs on success and on failure alike, so the listener always gets a final result.
		listener.onDownloadRes(appKey, username, url, savePath, code);
	}
}
