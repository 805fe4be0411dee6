package com.taldelor.net.types;

/** Whom a server notice is about; sent as its ordinal. */
public enum EntityType {
	/**
	 * Order is wire format: adding or moving a constant changes the ordinals exchanged with the
	 * server.
	 */
	ENT_USER, ENT_ROOM, ENT_NOTICE
}
