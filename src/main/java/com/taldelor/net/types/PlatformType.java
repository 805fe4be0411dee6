package com.taldelor.net.types;

/** The client's platform, sent at login as its ordinal. */
public enum PlatformType {
	/**
	 * ANDROID is ordinal 0; a constant placed before it would change what login sends.
	 */
	ANDROID
}
