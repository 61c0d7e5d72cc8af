/*
 * Callbacks about users: a gag change with opUser, its room and gagTime, and the results of
 * fetching, modifying and reporting a user, each with a code.
 */
package com.taldelor.api;

import com.taldelor.api.bean.TaldelorRoom;
import com.taldelor.api.bean.TaldelorUser;

public interface TaldelorUserListener {
	void onGagged(String appKey, String userName, TaldelorUser opUser, boolean isGag, TaldelorRoom room,
			long gagTime);

	void onGetUser(String appKey, String userName, TaldelorUser user, int code);

	void onModifyUser(String appKey, String userName, TaldelorUser user, int code);

	void onReport(String appKey, String userName, TaldelorUser user, int code);
}
