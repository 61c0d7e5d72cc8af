/*
 * Base message with a fixed sender and target, plus a record id that is filled in when the server
 * answers a send or pushes the message.
 */
package com.taldelor.api.bean;

public class TaldelorMessage {
	private final TaldelorUser sender;
	private final TaldelorTargetable target;
	private String recordID;

	public TaldelorMessage(TaldelorUser sender, TaldelorTargetable target) {
		this.sender = sender;
		this.target = target;
	}

	public TaldelorUser getSender() {
		return sender;
	}

	public TaldelorTargetable getTarget() {
		return target;
	}

	/** The server's id for the message; null until it is sent. */
	public String getRecordID() {
		return recordID;
	}

	public void setRecordID(String recordID) {
		this.recordID = recordID;
	}
}
