/*
 * Holds the state of one connection, shared by the selector thread and MessageWriter.
 * MessageWriter reads channel and secret each time it writes a frame. The pending map and the
 * outgoing queue tie requests to their replies.
 */
package com.taldelor.api.net.socket;

import com.taldelor.api.net.Packet;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * One of SelectorThread's connections: its channel, the packets waiting to be written, the
 * sent ones waiting for a reply, by "sender id-sequence", and the frame being read.
 */
final class Connection {
	SocketChannel channel;
	MessageWriter writer;
	String host;
	int port;
	/**
	 * MessageWriter.write copies this onto every packet before building the body, so a change
	 * affects only frames written afterwards.
	 */
	byte[] secret;
	int retries;
	final HashMap<String, Packet> pending = new HashMap<String, Packet>();
	final LinkedBlockingQueue<Packet> outgoing = new LinkedBlockingQueue<Packet>();
	TimerTask keepAlive;
	ByteBuffer header;
	ByteBuffer payload;
	boolean getHeader;
	Packet receivedPacket;
}
