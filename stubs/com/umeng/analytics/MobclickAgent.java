/*
 * Stand-in for Umeng analytics: it only keeps which context's session is open.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
	private static Context resumed;

	public static void onResume(Context context) {
		resumed = context;
	}

	public static void onPause(Context context) {
		resumed = null;
	}

	/** The context between onResume and onPause, else null. */
	public static Context getResumed() {
		return resumed;
	}
}
