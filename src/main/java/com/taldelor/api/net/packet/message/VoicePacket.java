/*
 * Uses the same layout for part, answer and push: room id, last flag, code, three UTF strings, a
 * 4-byte length, then the voice bytes. TaldelorAPI builds the parts and reads answers and pushes
 * in handle.
 */
package com.taldelor.api.net.packet.message;

import com.taldelor.api.net.Packet;
import com.taldelor.api.net.protocol.MessageType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A voice message to a room. A frame's body is at most 65533 bytes, so a recording goes as
 * parts in order; only the last is answered, with a code, the record id and its download URL.
 * The server pushes the message to the room's other members with the sender's name and no
 * voice data.
 */
public class VoicePacket extends Packet {
	private long roomId;
	private byte[] data;
	private boolean last;
	private int code;
	private String sender = "";
	private String recordId = "";
	private String url = "";

	public VoicePacket(long roomId, byte[] data, boolean last) {
		super(MessageType.VOICE);
		this.roomId = roomId;
		// Null becomes empty, so PacketFactory's blank packet writes a zero length.
		this.data = data == null ? new byte[0] : data;
		this.last = last;
	}

	/**
	 * Matches TaldelorAPI keying a pending message by its last part.
	 */
	@Override
	public boolean needsAck() {
		return last;
	}

	/**
	 * With empty strings, the fields before data take 23 bytes, so a full 32768-byte part makes a
	 * 32791-byte body.
	 */
	@Override
	protected void write(DataOutputStream out) throws IOException {
		out.writeLong(roomId);
		out.writeBoolean(last);
		out.writeInt(code);
		out.writeUTF(sender);
		out.writeUTF(recordId);
		out.writeUTF(url);
		out.writeInt(data.length);
		out.write(data);
	}

	@Override
	protected void read(DataInputStream in) throws IOException {
		roomId = in.readLong();
		last = in.readBoolean();
		code = in.readInt();
		sender = in.readUTF();
		recordId = in.readUTF();
		url = in.readUTF();
		// The length comes from the wire; a negative one makes the allocation throw.
		data = new byte[in.readInt()];
		in.readFully(data);
	}

	public long getRoomId() {
		return roomId;
	}

	public byte[] getData() {
		return data;
	}

	public boolean isLast() {
		return last;
	}

	public int getCode() {
		return code;
	}

	public String getSender() {
		return sender;
	}

	public String getRecordId() {
		return recordId;
	}

	public String getUrl() {
		return url;
	}

	public void setResult(int code, String sender, String recordId, String url) {
		this.code = code;
		this.sender = sender;
		this.recordId = recordId;
		this.url = url;
	}
}
