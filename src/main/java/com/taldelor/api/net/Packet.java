/*
 * Base of every frame: subclasses define the body through write and read, and this class holds the
 * header fields, the optional secret, and the status and request that TaldelorAPI.handle reads.
 * Outgoing packets are built, stamped with a client id and maybe a secret, then serialized by
 * getBody. Incoming ones are filled by init, given the secret, then decoded with decode().
 */
package com.taldelor.api.net;

import com.taldelor.api.net.protocol.MessageType;
import com.taldelor.api.utils.CryptoUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One frame of the wire format. Once a secret is set the body is encrypted with it: getBody()
 * encrypts what write() gives, decode() decrypts the received body for read(). Status: 0 done,
 * 1 waiting for its reply, 2 could not be sent, 4 body could not be decoded.
 */
public abstract class Packet {
	/**
	 * One counter shared by all packet types in the process.
	 */
	private static final AtomicInteger SEQUENCES = new AtomicInteger();

	private MessageType type;
	private int sequence;
	private byte[] data;
	private long clientId;
	private byte[] secret;
	private String host;
	private int port;
	private int status;
	private int sentSize;
	private Packet request;

	/**
	 * Counter values 0, 65534 and 65535 give sequences 1, 65535 and 1.
	 */
	protected Packet(MessageType type) {
		this.type = type;
		// 1 to 65535: sequence 0 is left to the server's own pushes
		this.sequence = SEQUENCES.getAndIncrement() % 0xffff + 1;
	}

	/**
	 * Fills a packet from PacketFactory with a received frame; data stays encoded until decode().
	 */
	public final void init(MessageType type, int length, int sequence, byte[] data) {
		this.type = type;
		this.sequence = sequence;
		this.data = data;
	}

	/**
	 * Wraps data without copying, so changes made through the buffer show in the packet.
	 */
	public final ByteBuffer getPayloadBuffer() {
		return ByteBuffer.wrap(data);
	}

	/**
	 * Builds a new body on each call, encrypted only when a secret has been set.
	 */
	public final byte[] getBody() throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		write(new DataOutputStream(body));
		return secret == null ? body.toByteArray() : CryptoUtils.encrypt(secret, body.toByteArray());
	}

	/**
	 * Call after init and setSecret; without a secret the raw data is parsed.
	 */
	public final void decode() throws Exception {
		byte[] body = secret == null ? data : CryptoUtils.decrypt(secret, data);
		read(new DataInputStream(new ByteArrayInputStream(body)));
	}

	/**
	 * The default body is one zero byte.
	 */
	protected void write(DataOutputStream out) throws IOException {
		// This way a packet with no fields still has a one-byte body.
		out.write(0);
	}

	protected void read(DataInputStream in) throws IOException {
	}

	/**
	 * Whether a reply is expected; PingPacket says no, and VoicePacket says yes only for its last
	 * part.
	 */
	public boolean needsAck() {
		return true;
	}

	public final MessageType getType() {
		return type;
	}

	public final int getSequence() {
		return sequence;
	}

	/**
	 * The low 32 bits of clientId.
	 */
	public final int getSessionId() {
		return (int) clientId;
	}

	/** The session that sends this packet: this client on the way out. */
	public final long getSenderId() {
		return clientId;
	}

	/** The session that receives this packet: this client on the way in. */
	public final long getReceiverId() {
		return clientId;
	}

	public final void setClientId(long clientId) {
		this.clientId = clientId;
	}

	public final void setSecret(byte[] secret) {
		this.secret = secret;
	}

	public final void setHost(String host) {
		this.host = host;
	}

	public final void setPort(int port) {
		this.port = port;
	}

	public final int getStatus() {
		return status;
	}

	public final void setStatus(int status) {
		this.status = status;
	}

	public final void setSentSize(int sentSize) {
		this.sentSize = sentSize;
	}

	/** The sent packet that this one answers, or null. */
	public final Packet getRequest() {
		return request;
	}

	public final void setRequest(Packet request) {
		this.request = request;
	}

	@Override
	public String toString() {
		return type + "#" + sequence;
	}
}
