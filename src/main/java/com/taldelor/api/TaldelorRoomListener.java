/*
 * Room callbacks; TaldelorAPI reports entering and leaving with the server's code, or 2 when the
 * request could not be sent.
 */
package com.taldelor.api;

import com.taldelor.api.bean.TaldelorRoom;
import com.taldelor.api.bean.TaldelorUser;

import java.util.List;

public interface TaldelorRoomListener {
	void onEnterRoom(String appKey, String userName, TaldelorRoom room, String note, int code);

	void onLeaveRoom(String appKey, String userName, TaldelorRoom room, int code);

	void onGetRoomList(String appKey, String userName, int pageIndex, List<TaldelorRoom> list, int code);

	void onGetRoomUserList(String appKey, String userName, TaldelorRoom room, int status,
			List<TaldelorUser> list, int code);
}
