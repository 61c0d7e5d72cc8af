/*
 * Stand-in for the Taldelor voice server, which cannot be had here: a small working server on
 * loopback, speaking the SDK's wire format. It takes logins, keeps rooms and their members,
 * keeps each voice message's bytes under a new record id, pushes the message to the room's
 * other members and serves the bytes over HTTP. Start it in-process with new TaldelorServer(port)
 * (0 = any free port), or: java -cp target/classes com.taldelor.server.TaldelorServer [port]
 */
package com.taldelor.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.taldelor.api.media.HeaderCodec;
import com.taldelor.api.net.Packet;
import com.taldelor.api.net.PacketFactory;
import com.taldelor.api.net.packet.control.PingPacket;
import com.taldelor.api.net.packet.message.LoginPacket;
import com.taldelor.api.net.packet.message.RoomPacket;
import com.taldelor.api.net.packet.message.VoicePacket;
import com.taldelor.api.net.protocol.MessageType;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class TaldelorServer {
	private final ServerSocket server;
	private final HttpServer http;
	private final Map<Integer, Session> sessions = new ConcurrentHashMap<Integer, Session>();
	private final Map<String, byte[]> records = new ConcurrentHashMap<String, byte[]>();
	private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
	private final AtomicInteger lastSession = new AtomicInteger();
	private final AtomicInteger lastRecord = new AtomicInteger();
	private final SecureRandom random = new SecureRandom();

	private static final class Session {
		final int id;
		final String name;
		final byte[] secret;
		final Set<Long> rooms = ConcurrentHashMap.newKeySet();
		/** The connections on which a frame with this session's id has arrived. */
		final Set<DataOutputStream> connections = ConcurrentHashMap.newKeySet();

		Session(int id, String name, byte[] secret) {
			this.id = id;
			this.name = name;
			this.secret = secret;
		}
	}

	public TaldelorServer(int port) throws IOException {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		server = new ServerSocket(port, 50, loopback);
		http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
		http.createContext("/voice/", this::download);
		http.start();
		new Thread(this::accept, "taldelor-server").start();
	}

	public static void main(String[] args) throws IOException {
		TaldelorServer server = new TaldelorServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Taldelor server stand-in on " + server.getHost() + ":" + server.getPort());
	}

	public String getHost() {
		return server.getInetAddress().getHostAddress();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void stop() throws IOException {
		server.close();
		http.stop(0);
		for (Socket s : sockets) {
			s.close();
		}
	}

	private void accept() {
		try {
			while (true) {
				Socket socket = server.accept();
				sockets.add(socket);
				new Thread(() -> serve(socket), "taldelor-connection").start();
			}
		} catch (IOException e) {
			// closed by stop()
		}
	}

	private void serve(Socket socket) {
		Session session = null;
		DataOutputStream out = null;
		ByteArrayOutputStream voice = new ByteArrayOutputStream();
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			out = new DataOutputStream(socket.getOutputStream());
			byte[] header = new byte[7];
			while (true) {
				in.readFully(header);
				byte[] body = new byte[HeaderCodec.readLength(header) - 2];
				in.readFully(body);
				Packet p = PacketFactory.create(HeaderCodec.readCommand(header));
				if (p == null) {
					continue;
				}
				p.init(MessageType.values()[header[0]], body.length, HeaderCodec.readSequence(header), body);
				Session from = sessions.get(HeaderCodec.readSession(header));
				if (from != null && from != session) {
					session = from;
					from.connections.add(out);
				}
				if (p instanceof PingPacket) {
					write(out, p, null, p.getSequence());
					continue;
				}
				p.setSecret(from == null ? null : from.secret);
				p.decode();
				if (p.getType() == MessageType.LOGIN) {
					login((LoginPacket) p);
					write(out, p, null, p.getSequence());
				} else if (from == null) {
					continue; // not logged in: no answer
				} else if (p.getType() == MessageType.LOGOUT) {
					sessions.remove(from.id);
					for (DataOutputStream other : from.connections) {
						if (other != out) {
							other.close();
						}
					}
					write(out, p, from, p.getSequence());
				} else if (p instanceof RoomPacket) {
					if (p.getType() == MessageType.ENTER_ROOM) {
						from.rooms.add(((RoomPacket) p).getRoomId());
					} else {
						from.rooms.remove(((RoomPacket) p).getRoomId());
					}
					write(out, p, from, p.getSequence());
				} else {
					VoicePacket part = (VoicePacket) p;
					voice.write(part.getData());
					if (part.isLast()) {
						voiceMessage(out, from, part, voice.toByteArray());
						voice.reset();
					}
				}
			}
		} catch (Exception e) {
			// connection closed, or a frame it cannot read
		} finally {
			if (session != null) {
				session.connections.remove(out);
			}
			sockets.remove(socket);
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	private void login(LoginPacket p) {
		if (p.getAppKey().isEmpty()) {
			p.setCode(1);
		} else if (p.getUserName().isEmpty()) {
			p.setCode(2);
		} else {
			byte[] secret = new byte[16];
			random.nextBytes(secret);
			int id = lastSession.incrementAndGet() % 0xffff + 1;
			sessions.put(id, new Session(id, p.getUserName(), secret));
			p.setSession(id, secret);
		}
	}

	/**
	 * Keeps the bytes under a new record id, answers the sender and pushes the message to the
	 * room's other members.
	 */
	private void voiceMessage(DataOutputStream out, Session from, VoicePacket last, byte[] data) throws Exception {
		String recordId = String.valueOf(lastRecord.incrementAndGet());
		records.put(recordId, data);
		String url = "http://" + getHost() + ":" + http.getAddress().getPort() + "/voice/" + recordId;
		VoicePacket message = new VoicePacket(last.getRoomId(), null, true);
		message.setResult(0, from.name, recordId, url);
		write(out, message, from, last.getSequence());
		for (Session member : sessions.values()) {
			if (member != from && member.rooms.contains(last.getRoomId())) {
				for (DataOutputStream connection : member.connections) {
					try {
						write(connection, message, member, 0);
					} catch (IOException e) {
						member.connections.remove(connection);
					}
				}
			}
		}
	}

	private static void write(DataOutputStream out, Packet p, Session to, int sequence) throws Exception {
		p.setSecret(to == null ? null : to.secret);
		byte[] body = p.getBody();
		synchronized (out) {
			out.writeByte(p.getType().ordinal());
			out.writeShort(body.length + 2);
			out.writeShort(sequence);
			out.writeShort(to == null ? 0 : to.id);
			out.write(body);
			out.flush();
		}
	}

	private void download(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] data = records.get(path.substring(path.lastIndexOf('/') + 1));
		if (data == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, data.length);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(data);
			}
		}
		exchange.close();
	}
}
