package com.vtcmobile.gamesdk.models;

/** Stand-in for the sign-in service's signed-in user. */
public class ScoinSession {
	public String userId;
	public String userName;
	public String accessToken;

	public ScoinSession(String userId, String userName, String accessToken) {
		this.userId = userId;
		this.userName = userName;
		this.accessToken = accessToken;
	}
}
