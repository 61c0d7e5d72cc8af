/*
 * TaldelorAPI implements this interface and hands itself to its SelectorThread.
 */
package com.taldelor.api.net;

/**
 * Takes what a transport receives, and the sent packets it could not deliver (status 2).
 */
public interface MessageSink {
	void handle(Packet packet);
}
