/*
 * Names the kinds of frame that the socket layer writes and reads.
 */
package com.taldelor.api.net.protocol;

/**
 * The frame's type byte is the ordinal: append new types at the end.
 */
public enum MessageType {
	LOGIN, LOGOUT, PING, ENTER_ROOM, LEAVE_ROOM, VOICE
}
