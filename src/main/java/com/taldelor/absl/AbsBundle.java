package com.taldelor.absl;

import java.io.Serializable;

/** The app's settings for the chat client. */
public interface AbsBundle {
	/**
	 * AndroidBundle returns the same text as getProperty here.
	 */
	String getString(String key);

	/** The setting as text, or null. */
	String getProperty(String key);

	Serializable getSerializable(String key);
}
