/*
 * Turns a packet into one frame and writes all of it to the connection's channel. write is
 * synchronized, so the selector thread and the keepalive timer task cannot interleave their bytes
 * on the same socket.
 */
package com.taldelor.api.net.socket;

import com.taldelor.api.codec.binary.bytes.ByteEncoder;
import com.taldelor.api.net.Packet;
import com.taldelor.api.net.packet.control.PingPacket;
import com.taldelor.api.utils.Log;

import java.nio.ByteBuffer;
import java.util.TimerTask;

/**
 * Writes whole frames to a connection's channel, from the selector thread and the keepalive
 * timer alike.
 */
final class MessageWriter {
	private final Connection connection;

	MessageWriter(Connection connection) {
		this.connection = connection;
	}

	synchronized void write(Packet p) throws Exception {
		// The secret is set before getBody, which uses it. If the secret is bad, getBody throws
		// and no byte reaches the channel.
		p.setSecret(connection.secret);
		byte[] body = p.getBody();
		// Frame layout: a type byte, a length equal to the body length plus 2, the sequence, the
		// session id, then the body. A 12-byte body gives a length field of 14 and a 19-byte
		// frame.
		ByteBuffer frame = ByteBuffer.allocate(7 + body.length);
		frame.put((byte) p.getType().ordinal());
		frame.put(ByteEncoder.encodeShort(body.length + 2));
		frame.put(ByteEncoder.encodeShort(p.getSequence()));
		frame.put(ByteEncoder.encodeShort(p.getSessionId()));
		frame.put(body);
		frame.flip();
		// A channel may take only part of the buffer in one call, so the loop runs until every
		// byte is out.
		while (frame.hasRemaining()) {
			connection.channel.write(frame);
		}
		// This is set only after the whole frame went out, and it is always 7 plus the body
		// length.
		p.setSentSize(frame.limit());
	}

	/**
	 * A task that pings the server; a cancelled task cannot be scheduled again, so each
	 * (re)opened connection takes a new one.
	 */
	TimerTask newKeepAlive() {
		return new TimerTask() {
			@Override
			public void run() {
				try {
					write(new PingPacket());
				} catch (Exception e) {
					Log.d("", "keepalive failed: " + e);
				}
			}
		};
	}
}
