/*
 * A user known only by name, usable as a sender or a target.
 */
package com.taldelor.api.bean;

public class TaldelorUser implements TaldelorTargetable {
	private final String username;

	public TaldelorUser(String username) {
		this.username = username;
	}

	public String getUsername() {
		return username;
	}
}
