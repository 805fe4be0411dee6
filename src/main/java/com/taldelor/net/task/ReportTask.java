/*
 * Posts six report fields to the report path, then calls onReported with 0, or with 304 on an
 * IOException.
 */
package com.taldelor.net.task;

import com.taldelor.net.http.HttpRequest;

import java.io.IOException;

/** Reports a user's message: the reason, the message's type, content and record id. */
public abstract class ReportTask extends HttpRequest {
	private int reason0123;
	private String reason;
	private int messageType;
	private String content;
	private String username;
	private long recordId;

	public final void setReport(int reason0123, String reason, int messageType, String content, String username,
			long recordId) {
		this.reason0123 = reason0123;
		this.reason = reason;
		this.messageType = messageType;
		this.content = content;
		this.username = username;
		this.recordId = recordId;
	}

	public void onReported(int resultCode) {
	}

	@Override
	public final void execute(String server) {
		int code = 0;
		try {
			// This order is the wire order: int, string, int, string, string, long. Null strings
			// go out as empty, and an unset report sends zeros and empty strings.
			call(server + "report", reason0123, reason, messageType, content, username, recordId);
		} catch (IOException e) {
			e.printStackTrace();
			code = 304;
		}
		onReported(code);
	}
}
