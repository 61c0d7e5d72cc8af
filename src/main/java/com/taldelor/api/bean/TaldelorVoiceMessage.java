/*
 * A voice message: recorded sends carry the recording stream, and sent or received messages get
 * their download URL from the server.
 */
package com.taldelor.api.bean;

import java.io.ByteArrayOutputStream;

/**
 * Voice data: 16-bit mono PCM at TaldelorAPI.SAMPLE_RATE.
 */
public class TaldelorVoiceMessage extends TaldelorMessage {
	private String downloadUrl;
	/**
	 * Holds the same stream that startTalkTo filled; getVoiceData returns that same object.
	 */
	private ByteArrayOutputStream voiceData;

	public TaldelorVoiceMessage(TaldelorUser sender, TaldelorTargetable target) {
		super(sender, target);
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public ByteArrayOutputStream getVoiceData() {
		return voiceData;
	}

	public void setVoiceData(ByteArrayOutputStream voiceData) {
		this.voiceData = voiceData;
	}
}
