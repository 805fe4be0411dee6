package com.taldelor.net.types;

/** What a message's payload holds; sent as its ordinal. */
public enum MessageType {
	/**
	 * Order is wire format. EMT_RICH_TEXT and any later constant decode through the bundle's class
	 * in HistoryTask.
	 */
	EMT_TEXT, EMT_VOICEFILE_EX, EMT_PICEX, EMT_RICH_TEXT
}
