/*
 * startTalkTo only passes the mode on to its chat callbacks.
 */
package com.taldelor.api.media;

/**
 * How a recording's voice is changed before it is sent; DEFAULT leaves it as it is.
 */
public enum WhineMode {
	DEFAULT
}
