/*
 * TaldelorAPI.exchange uses one connection per request, calling connect, send, receive and
 * disconnect in that order.
 */
package com.taldelor.api.net;

/**
 * A blocking transport: one request, then its reply.
 */
public interface Connection {
	void connect(String host, int port) throws Exception;

	Packet receive() throws Exception;

	void send(Packet packet) throws Exception;

	void disconnect() throws Exception;

	long getSentBytes();

	long getReceivedBytes();
}
