/*
 * Callbacks that tell a client how its login and its logout ended, by resultCode.
 */
package com.taldelor;

public interface TaldelorLoginListener {
	void onLogin(String appKey, String login, int resultCode);

	void onLogout(String appKey, String login, int resultCode);
}
