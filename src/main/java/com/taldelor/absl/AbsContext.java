package com.taldelor.absl;

/** The app the chat client runs in. */
public interface AbsContext {
	String getPackageName();
}
