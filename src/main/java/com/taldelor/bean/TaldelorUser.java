package com.taldelor.bean;

/** A chat user; two users are equal when their names are. */
public class TaldelorUser implements TaldelorTargetable {
	private final String username;
	private String nickname;
	private byte[] avatar;

	public TaldelorUser(String username) {
		this.username = username;
	}

	public String getUsername() {
		return username;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	/** The avatar picture's bytes, as the server keeps them. */
	public byte[] getAvatar() {
		return avatar;
	}

	/**
	 * The array is kept as given, not copied.
	 */
	public void setAvatar(byte[] avatar) {
		this.avatar = avatar;
	}

	@Override
	public boolean equals(Object obj) {
		// By username only; nickname and avatar don't count. A null username compares as the text
		// "null", so two users with null names are equal.
		return obj instanceof TaldelorUser && String.valueOf(username).equals(String.valueOf(((TaldelorUser) obj).username));
	}

	@Override
	public int hashCode() {
		// Hashes the same text that equals compares, so equal users hash alike.
		return String.valueOf(username).hashCode();
	}

	@Override
	public String toString() {
		return "user " + username;
	}
}
