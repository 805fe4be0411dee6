package com.taldelor.bean;

/** What kind of target a message or a talk goes to. */
public enum TaldelorTargetType {
	TALDELOR_USER, TALDELOR_ROOM, TALDELOR_OTHER;

	public static TaldelorTargetType getTargetType(TaldelorTargetable target) {
		// A null target is neither type and gives TALDELOR_OTHER.
		if (target instanceof TaldelorUser) {
			return TALDELOR_USER;
		}
		return target instanceof TaldelorRoom ? TALDELOR_ROOM : TALDELOR_OTHER;
	}
}
