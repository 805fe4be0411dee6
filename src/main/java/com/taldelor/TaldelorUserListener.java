/*
 * Callbacks for user operations, which are fetching, changing and reporting a user, and for a user
 * being gagged or ungagged.
 */
package com.taldelor;

import com.taldelor.bean.TaldelorRoom;
import com.taldelor.bean.TaldelorUser;

public interface TaldelorUserListener {
	void onGetUser(String appKey, String login, TaldelorUser user, int resultCode);

	void onModifyUser(String appKey, String login, TaldelorUser user, int resultCode);

	void onReport(String appKey, String login, TaldelorUser user, int resultCode);

	/** room is null for a gag that holds everywhere. */
	void onGagged(String appKey, String login, TaldelorUser user, boolean gagged, TaldelorRoom room, long duration);
}
