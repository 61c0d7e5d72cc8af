/*
 * Uses one layout both ways: app key and user name in modified UTF-8, a 4-byte code, a 2-byte
 * session, then a 2-byte length and the secret. Requests send code 0 and an empty secret.
 */
package com.taldelor.api.net.packet.message;

import com.taldelor.api.net.Packet;
import com.taldelor.api.net.protocol.MessageType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * LOGIN and LOGOUT. The request carries the app key and user name, the reply a code and, for a
 * login taken, the new session's id and secret.
 */
public class LoginPacket extends Packet {
	private String appKey;
	private String userName;
	private int code;
	private int session;
	private byte[] sessionSecret = new byte[0];

	public LoginPacket(MessageType type, String appKey, String userName) {
		super(type);
		this.appKey = appKey;
		this.userName = userName;
	}

	@Override
	protected void write(DataOutputStream out) throws IOException {
		// Nulls are written as empty strings, since writeUTF rejects null.
		out.writeUTF(appKey == null ? "" : appKey);
		out.writeUTF(userName == null ? "" : userName);
		out.writeInt(code);
		// Keeps only the low 16 bits, so session 70000 is sent as 4464.
		out.writeShort(session);
		out.writeShort(sessionSecret.length);
		out.write(sessionSecret);
	}

	@Override
	protected void read(DataInputStream in) throws IOException {
		appKey = in.readUTF();
		userName = in.readUTF();
		code = in.readInt();
		session = in.readUnsignedShort();
		// Reads a length from 0 to 65535, then exactly that many bytes; a short body makes
		// readFully throw EOFException.
		sessionSecret = new byte[in.readUnsignedShort()];
		in.readFully(sessionSecret);
	}

	public String getAppKey() {
		return appKey;
	}

	public String getUserName() {
		return userName;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public int getSession() {
		return session;
	}

	public byte[] getSessionSecret() {
		return sessionSecret;
	}

	public void setSession(int session, byte[] sessionSecret) {
		this.session = session;
		this.sessionSecret = sessionSecret;
	}
}
