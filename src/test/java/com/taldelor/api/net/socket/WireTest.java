/*
 * Tests SocketConnection and SelectorThread against loopback ServerSockets whose peer reads and
 * writes frames by hand with Data streams, in MessageWriter's layout. It also checks AuthCommand's
 * query string and its AES body. SelectorThread hands every received packet to the sink queue,
 * which tests poll with a 10-second limit. In the sink, a ConnectResultPacket with result -1 marks
 * a connect, and any other result marks a close.
 */
package com.taldelor.api.net.socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.taldelor.api.net.Packet;
import com.taldelor.api.net.command.AuthCommand;
import com.taldelor.api.net.packet.control.ConnectResultPacket;
import com.taldelor.api.net.packet.message.RoomPacket;
import com.taldelor.api.net.protocol.MessageType;
import com.taldelor.api.utils.CryptoUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.Selector;
import java.util.Timer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.entity.StringEntity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The SDK's two transports against a plain loopback peer that speaks the wire format by hand,
 * and its HTTP request objects.
 */
@RunWith(RobolectricTestRunner.class)
public class WireTest {
	private final LinkedBlockingQueue<Packet> sink = new LinkedBlockingQueue<Packet>();

	/** Reads one frame: {type, sequence, session, body length}, and skips the body. */
	private static int[] readFrame(DataInputStream in) throws Exception {
		int type = in.readUnsignedByte();
		// The length field is the body length plus 2, so a 12-byte body arrives as 14.
		int length = in.readUnsignedShort() - 2;
		int[] frame = { type, in.readUnsignedShort(), in.readUnsignedShort(), length };
		in.skipBytes(length);
		return frame;
	}

	/** The next frame that is not a ping. */
	private static int[] readRequest(DataInputStream in) throws Exception {
		int[] frame = readFrame(in);
		// The keepalive may send pings between requests, so pings are skipped until a real request
		// arrives.
		return frame[0] == MessageType.PING.ordinal() ? readRequest(in) : frame;
	}

	private static void writeFrame(DataOutputStream out, int type, int sequence, byte[] body) throws Exception {
		out.writeByte(type);
		out.writeShort(body.length + 2);
		out.writeShort(sequence);
		// The peer always sends session 0.
		out.writeShort(0);
		out.write(body);
		out.flush();
	}

	/**
	 * The encoded request body, with its code set, serves as the peer's reply body.
	 */
	private static byte[] roomBody(long room, int code) throws Exception {
		RoomPacket p = new RoomPacket(MessageType.ENTER_ROOM, room);
		p.setCode(code);
		return p.getBody();
	}

	private Packet next() throws InterruptedException {
		// A null after 10 seconds makes the following cast or assertion fail instead of hanging.
		return sink.poll(10, TimeUnit.SECONDS);
	}

	@Test
	public void socketConnectionSendsAndReceivesFrames() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			Thread peer = new Thread(() -> {
				try (Socket s = server.accept()) {
					DataInputStream in = new DataInputStream(s.getInputStream());
					DataOutputStream out = new DataOutputStream(s.getOutputStream());
					int[] request = readFrame(in);
					// 99 is past the last MessageType ordinal, so receive gives null for this
					// frame while still counting its bytes.
					writeFrame(out, 99, request[1], new byte[] { 1, 2, 3 });
					writeFrame(out, request[0], request[1], roomBody(13170, 7));
					// The read blocks until the client disconnects, which keeps the peer alive
					// until then.
					in.read();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			peer.start();
			SocketConnection connection = new SocketConnection();
			connection.connect("127.0.0.1", server.getLocalPort());
			RoomPacket request = new RoomPacket(MessageType.ENTER_ROOM, 13170);
			request.setClientId(5);
			connection.send(request);
			// A 7-byte header plus a 12-byte room body gives 19.
			assertEquals(7 + 12, connection.getSentBytes());

			assertNull(connection.receive());
			RoomPacket reply = (RoomPacket) connection.receive();
			reply.decode();
			assertEquals(MessageType.ENTER_ROOM, reply.getType());
			assertEquals(request.getSequence(), reply.getSequence());
			assertEquals(13170, reply.getRoomId());
			assertEquals(7, reply.getCode());
			// The unknown frame (7 + 3) and the reply (7 + 12) are both counted, giving 29.
			assertEquals(7 + 3 + 7 + 12, connection.getReceivedBytes());
			connection.disconnect();
			peer.join(5000);
			assertFalse(peer.isAlive());
		}
	}

	@Test
	public void selectorThreadMatchesRepliesAndReconnects() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			int port = server.getLocalPort();
			// The 9 passed here comes back as the session field of this thread's frames.
			SelectorThread thread = new SelectorThread(Selector.open(), sink::add, 9, null, new Timer(true));
			thread.start();
			RoomPacket request = new RoomPacket(MessageType.ENTER_ROOM, 13170);
			request.setClientId(9);
			thread.send("127.0.0.1", port, request);
			// Status 1 means sent and awaiting a reply. A matched reply sets 0, and a close with
			// no reply sets 2.
			assertEquals(1, request.getStatus());

			Socket s = server.accept();
			assertEquals(-1, ((ConnectResultPacket) next()).getResult());
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			int[] frame = readRequest(in);
			assertArrayEquals(new int[] { MessageType.ENTER_ROOM.ordinal(), request.getSequence(), 9, 12 }, frame);
			writeFrame(out, frame[0], frame[1], roomBody(13170, 0));
			RoomPacket reply = (RoomPacket) next();
			// The reply is tied to the request through the matching sequence.
			assertSame(request, reply.getRequest());
			assertEquals(0, request.getStatus());
			assertEquals(13170, reply.getRoomId());

			RoomPacket unanswered = new RoomPacket(MessageType.LEAVE_ROOM, 13170);
			unanswered.setClientId(9);
			thread.send("127.0.0.1", port, unanswered);
			readRequest(in);
			// Closing while a request is pending returns that request with status 2. A close
			// result and then a new connect follow.
			s.close();
			assertSame(unanswered, next());
			assertEquals(2, unanswered.getStatus());
			assertTrue(((ConnectResultPacket) next()).getResult() != -1);
			s = server.accept();
			assertEquals(-1, ((ConnectResultPacket) next()).getResult());
			RoomPacket again = new RoomPacket(MessageType.LEAVE_ROOM, 13170);
			again.setClientId(9);
			thread.send("127.0.0.1", port, again);
			frame = readRequest(new DataInputStream(s.getInputStream()));
			assertEquals(MessageType.LEAVE_ROOM.ordinal(), frame[0]);
			out = new DataOutputStream(s.getOutputStream());
			// Two pings, one reusing the request's sequence, come before the real reply. The reply
			// still finds again, so a ping does not take a pending request.
			writeFrame(out, MessageType.PING.ordinal(), frame[1], new byte[] { 0 });
			writeFrame(out, MessageType.PING.ordinal(), 0, new byte[0]);
			writeFrame(out, frame[0], frame[1], roomBody(13170, 0));
			assertSame(again, next().getRequest());

			thread.shutdown(true);
			thread.join(5000);
			assertFalse(thread.isAlive());
			s.close();
		}
	}

	@Test
	public void selectorThreadKeepsEachConnectionsFramesApart() throws Exception {
		try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0)) {
			SelectorThread thread = new SelectorThread(Selector.open(), sink::add, 0, null, new Timer(true));
			thread.start();
			RoomPacket toA = new RoomPacket(MessageType.ENTER_ROOM, 1);
			RoomPacket toB = new RoomPacket(MessageType.ENTER_ROOM, 2);
			thread.send("127.0.0.1", a.getLocalPort(), toA);
			thread.send("127.0.0.1", b.getLocalPort(), toB);
			Socket sa = a.accept();
			Socket sb = b.accept();
			int[] frameA = readRequest(new DataInputStream(sa.getInputStream()));
			int[] frameB = readRequest(new DataInputStream(sb.getInputStream()));

			// A's reply arrives in two pieces with all of B's reply in between
			ByteArrayOutputStream replyA = new ByteArrayOutputStream();
			writeFrame(new DataOutputStream(replyA), frameA[0], frameA[1], roomBody(1, 0));
			OutputStream outA = sa.getOutputStream();
			// The first 10 bytes are A's 7-byte header plus 3 body bytes. B's reply is delivered
			// first, which shows each connection keeps its own partial frame.
			outA.write(replyA.toByteArray(), 0, 10);
			writeFrame(new DataOutputStream(sb.getOutputStream()), frameB[0], frameB[1], roomBody(2, 0));
			Packet p;
			// Connect and close results may arrive in any number before the reply, so they are
			// skipped.
			while ((p = next()) instanceof ConnectResultPacket) {
			}
			assertSame(toB, p.getRequest());
			outA.write(replyA.toByteArray(), 10, replyA.size() - 10);
			while ((p = next()) instanceof ConnectResultPacket) {
			}
			assertSame(toA, p.getRequest());
			thread.shutdown(true);
			sa.close();
			sb.close();
		}
	}

	@Test
	public void selectorThreadGivesUpOnADeadPortAndReportsUnsendablePackets() throws Exception {
		int port;
		try (ServerSocket closed = new ServerSocket(0)) {
			// The socket is closed straight away, so every connect to this port fails.
			port = closed.getLocalPort();
		}
		SelectorThread thread = new SelectorThread(Selector.open(), sink::add, 1, null, new Timer(true));
		thread.start();
		RoomPacket request = new RoomPacket(MessageType.ENTER_ROOM, 1);
		thread.send("127.0.0.1", port, request);
		int closes = 0;
		// Counting stops at 20 closes or after 2 quiet seconds.
		for (Packet p; closes < 20 && (p = sink.poll(2, TimeUnit.SECONDS)) != null;) {
			if (p == request) {
				// reported unsent by the close after it was queued
				assertEquals(2, p.getStatus());
			} else {
				assertTrue(((ConnectResultPacket) p).getResult() != -1);
				closes++;
			}
		}
		// the first try and its 5 retries; send() resets the count once, maybe after some have failed
		assertTrue(String.valueOf(closes), closes >= 6 && closes <= 11);
		thread.shutdown(true);

		try (ServerSocket server = new ServerSocket(0)) {
			// a 5-byte secret is no AES key: the body cannot be encrypted
			thread = new SelectorThread(Selector.open(), sink::add, 1, new byte[5], new Timer(true));
			thread.start();
			RoomPacket unsendable = new RoomPacket(MessageType.ENTER_ROOM, 1);
			thread.send("127.0.0.1", server.getLocalPort(), unsendable);
			Packet p;
			while ((p = next()) instanceof ConnectResultPacket) {
			}
			assertSame(unsendable, p);
			// The failed send returns the packet with status 2. The connection is then closed and
			// opened again.
			assertEquals(2, p.getStatus());
			// closed once, then connected again
			assertTrue(((ConnectResultPacket) next()).getResult() != -1);
			assertEquals(-1, ((ConnectResultPacket) next()).getResult());
			thread.shutdown(true);
		}
	}

	@Test
	public void requestQueryAndEncryptedBody() throws Exception {
		// An anonymous subclass with an instance initializer adds the parameters. toString writes
		// each one as name=value followed by "&".
		AuthCommand command = new AuthCommand("http://127.0.0.1/auth") {
			{
				addParam(UID_PARAM, 5);
				addParam(UKEY_PARAM, "k");
			}
		};
		assertEquals("UID=5&UKEY=k&", command.toString());
		command.addHeader("Accept", "text/plain");
		assertEquals("Accept", command.getHeaders().get(0).getName());
		StringEntity entity = new StringEntity("a=1");
		command.setEntity(entity);
		assertSame(entity, command.getEntity());

		// A 16-byte key gives AES-128.
		byte[] key = "0123456789abcdef".getBytes("UTF-8");
		byte[] body = "voice room".getBytes("UTF-8");
		command.setKey(key);
		assertTrue(command.isEncrypted());
		byte[] encrypted = command.encrypt(body);
		assertFalse(java.util.Arrays.equals(body, encrypted));
		// CryptoUtils.decrypt reads the result, so command.encrypt produces the same
		// IV-then-cipher-text format.
		assertArrayEquals(body, CryptoUtils.decrypt(key, encrypted));
	}
}
