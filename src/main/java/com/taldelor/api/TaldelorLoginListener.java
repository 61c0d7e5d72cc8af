/*
 * Login and logout results carry the server's code, or -1 when the exchange failed.
 */
package com.taldelor.api;

public interface TaldelorLoginListener {
	void onLogin(String appKey, String userName, int code);

	void onLogout(String appKey, String userName, int code);
}
