/*
 * Process-wide settings lookup for the SDK: init replaces the property set, and each lookup falls
 * back to system properties, then to the caller's default.
 */
package com.taldelor.api;

import android.content.Context;

import java.util.Properties;

/**
 * The SDK's settings: taldelor.app.appkey, taldelor.server.host and taldelor.server.port, from
 * the properties given to init, else from the JVM system properties of the same names.
 */
public final class Taldelor {
	private static final Taldelor INSTANCE = new Taldelor();

	private Properties properties = new Properties();

	public static Taldelor getInstance() {
		return INSTANCE;
	}

	public void init(Context context, Properties properties) {
		this.properties = properties;
	}

	String getProperty(String name, String defaultValue) {
		// Order is the given properties, then System.getProperty, then defaultValue; with neither
		// set, the port lookup yields "0".
		return properties.getProperty(name, System.getProperty(name, defaultValue));
	}
}
