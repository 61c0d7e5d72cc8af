/*
 * Uses the same 12 bytes both ways, an 8-byte room id then a 4-byte code; requests send code 0,
 * and TaldelorAPI.handle reads the reply's room and code.
 */
package com.taldelor.api.net.packet.message;

import com.taldelor.api.net.Packet;
import com.taldelor.api.net.protocol.MessageType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * ENTER_ROOM and LEAVE_ROOM: the room id, echoed in the reply with a code.
 */
public class RoomPacket extends Packet {
	private long roomId;
	private int code;

	public RoomPacket(MessageType type, long roomId) {
		super(type);
		this.roomId = roomId;
	}

	@Override
	protected void write(DataOutputStream out) throws IOException {
		out.writeLong(roomId);
		out.writeInt(code);
	}

	/**
	 * Fields must be read in write's order, because the reply has the same layout.
	 */
	@Override
	protected void read(DataInputStream in) throws IOException {
		roomId = in.readLong();
		code = in.readInt();
	}

	public long getRoomId() {
		return roomId;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}
}
