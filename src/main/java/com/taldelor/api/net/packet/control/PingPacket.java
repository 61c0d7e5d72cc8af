/*
 * A PING frame with the default one-byte body, which needsAck marks as expecting no reply.
 */
package com.taldelor.api.net.packet.control;

import com.taldelor.api.net.Packet;
import com.taldelor.api.net.protocol.MessageType;

/**
 * Keepalive; the server answers with a ping, which is not delivered.
 */
public class PingPacket extends Packet {

	public PingPacket() {
		super(MessageType.PING);
	}

	@Override
	public boolean needsAck() {
		return false;
	}
}
