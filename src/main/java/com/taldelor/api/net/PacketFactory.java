/*
 * Maps a frame's type byte to an empty packet of the right class, using the byte's position among
 * the MessageType constants.
 */
package com.taldelor.api.net;

import com.taldelor.api.net.packet.control.PingPacket;
import com.taldelor.api.net.packet.message.LoginPacket;
import com.taldelor.api.net.packet.message.RoomPacket;
import com.taldelor.api.net.packet.message.VoicePacket;
import com.taldelor.api.net.protocol.MessageType;

public final class PacketFactory {

	/**
	 * An empty packet for the frame's type byte, to be filled by init and decode; null for an
	 * unknown type.
	 */
	public static Packet create(int type) {
		MessageType[] types = MessageType.values();
		if (type < 0 || type >= types.length) {
			return null;
		}
		// Types are matched by ordinal, so reordering MessageType changes the wire numbering; any
		// listed type not named here, such as PING, yields a PingPacket.
		switch (types[type]) {
		case LOGIN:
		case LOGOUT:
			return new LoginPacket(types[type], null, null);
		case ENTER_ROOM:
		case LEAVE_ROOM:
			return new RoomPacket(types[type], 0);
		case VOICE:
			return new VoicePacket(0, null, true);
		default:
			return new PingPacket();
		}
	}
}
