package com.taldelor.net.http;

import com.taldelor.net.TaldelorRequestFuture;
import com.taldelor.utils.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A request to the chat server's HTTP side, run by the AbsHttpQueue. Calls are POSTs whose body
 * and answer are fields as DataOutputStream writes them (byte arrays as int length + bytes, null
 * strings as "").
 */
public abstract class HttpRequest {
	private TaldelorRequestFuture future;

	/** server: the chat server's HTTP address from the settings, ending in '/'. */
	public abstract void execute(String server);

	/**
	 * Shares the instance lock with getFuture.
	 */
	public final synchronized void setFuture(TaldelorRequestFuture future) {
		this.future = future;
	}

	/** Waits while the poster still holds the lock, so the future is set by then. */
	public final synchronized TaldelorRequestFuture getFuture() {
		return future;
	}

	/**
	 * Posts the fields in order and returns the whole answer buffered in memory. Integer and Long
	 * go as 4 and 8 bytes, byte[] as length then bytes. Anything else is cast to String, so
	 * another type throws ClassCastException, and a null of any kind is sent as the empty string.
	 * A non-200 status throws IOException, which the tasks turn into 304.
	 */
	protected static DataInputStream call(String url, Object... fields) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		for (Object field : fields) {
			if (field instanceof Integer) {
				out.writeInt((Integer) field);
			} else if (field instanceof Long) {
				out.writeLong((Long) field);
			} else if (field instanceof byte[]) {
				out.writeInt(((byte[]) field).length);
				out.write((byte[]) field);
			} else {
				// writeUTF throws UTFDataFormatException for strings whose encoding passes 65535
				// bytes.
				out.writeUTF(StringUtil.escapeNull((String) field));
			}
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Enabling output makes HttpURLConnection send a POST.
			connection.setDoOutput(true);
			connection.getOutputStream().write(body.toByteArray());
			if (connection.getResponseCode() != 200) {
				throw new IOException(url + ": " + connection.getResponseCode());
			}
			// The answer is read fully before the finally disconnects, so the returned stream
			// outlives the connection.
			return new DataInputStream(new ByteArrayInputStream(readAll(connection.getInputStream())));
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Reads until end of stream, then closes in.
	 */
	protected static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
