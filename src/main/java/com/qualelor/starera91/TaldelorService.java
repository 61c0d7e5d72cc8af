/*
 * Holds one process-wide TaldelorAPI session: appStart keeps the application context, login builds
 * and starts a fresh session on it, and logout ends the session and forgets it.
 */
package com.qualelor.starera91;

import android.content.Context;

import com.taldelor.api.TaldelorAPI;

/**
 * The app's voice session: one TaldelorAPI at a time, its callbacks on the main looper of the
 * application context kept by appStart.
 */
public final class TaldelorService {
	private static Context appContext;
	private static TaldelorAPI current;

	public static void appStart(Context context) {
		appContext = context.getApplicationContext();
	}

	/**
	 * Starts the login and returns at once; onLogin reports the result.
	 */
	public static TaldelorAPI login(Context context, String userName) {
		// Built on appContext, not on the context argument, so appStart must have run first.
		current = new TaldelorAPI(appContext, userName);
		current.login();
		return current;
	}

	public static void logout(Context context) {
		if (current != null) {
			current.logout();
			current = null;
		}
	}
}
