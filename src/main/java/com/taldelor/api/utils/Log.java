/*
 * Passes debug messages to Android's log under the given tag.
 */
package com.taldelor.api.utils;

public final class Log {

	public static void d(String tag, String message) {
		android.util.Log.d(tag, message);
	}
}
