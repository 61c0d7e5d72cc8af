/*
 * Chat callbacks, which TaldelorAPI posts on the main thread: onStartTalkTo when recording begins,
 * onStopTalkTo with its result, onSendMessage with a send's outcome, and onReceiveMessage for
 * another member's push.
 */
package com.taldelor.api;

import com.taldelor.api.bean.TaldelorMessage;
import com.taldelor.api.bean.TaldelorTargetable;
import com.taldelor.api.bean.TaldelorVoiceMessage;
import com.taldelor.api.media.WhineMode;

import java.util.List;

public interface TaldelorChatListener {
	void onReceiveMessage(String appKey, String userName, TaldelorMessage message);

	/**
	 * code is the server's code when the send is answered, 1 when the connection closed, and 2
	 * when the send could not be made.
	 */
	void onSendMessage(String appKey, String userName, TaldelorMessage message, int code);

	void onGetHistoryMessages(String appKey, String userName, TaldelorTargetable target,
			String lastMessageId, List<TaldelorMessage> messages, boolean hasMore, int code);

	void onReceiveVoiceMessage(String appKey, String userName, TaldelorTargetable sender,
			TaldelorTargetable target);

	void onVoiceMessageEnd(String appKey, String userName, TaldelorTargetable sender,
			TaldelorTargetable target);

	void onStartTalkTo(String appKey, String userName, TaldelorTargetable target, WhineMode whineMode,
			boolean sendWithFile);

	/**
	 * recordState: 0 stopped by stopTalk, 504 the maximum time reached, negative a recording error.
	 */
	void onStopTalkTo(String appKey, String userName, TaldelorTargetable target, WhineMode whineMode,
			boolean sendWithFile, TaldelorVoiceMessage message, long recordTime, int recordState);
}
