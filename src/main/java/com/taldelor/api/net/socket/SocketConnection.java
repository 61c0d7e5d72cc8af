/*
 * Frames packets over a plain TCP socket. Each frame is a 7-byte header followed by a body. The
 * header holds a 1-byte message type ordinal, a 2-byte length equal to the body size plus 2, a
 * 2-byte sequence and a 2-byte session id. connect must run first, because send and receive use
 * streams that stay null until then. send is synchronized, while receive is not, so only one
 * thread should read.
 */
package com.taldelor.api.net.socket;

import com.taldelor.api.codec.binary.bytes.ByteEncoder;
import com.taldelor.api.exception.TaldelorEncodException;
import com.taldelor.api.media.HeaderCodec;
import com.taldelor.api.net.Connection;
import com.taldelor.api.net.Packet;
import com.taldelor.api.net.PacketFactory;
import com.taldelor.api.net.protocol.MessageType;
import com.taldelor.api.utils.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

public final class SocketConnection implements Connection {
	private OutputStream output;
	private InputStream inputStream;
	private DataInputStream dataInput;
	private long sentBytes = 0;
	private long receivedBytes = 0;
	private byte[] header = new byte[7];
	private Socket socket = null;
	
	public SocketConnection() {
		socket = new Socket();
		// avoid TIME-WAIT
		try {
			// A linger of zero makes close reset the connection at once.
			socket.setSoLinger(true, 0);
		} catch (SocketException e) {
			e.printStackTrace();
		}
		try {
			// A blocked read gives up after 45 seconds with a SocketTimeoutException.
			socket.setSoTimeout(45 * 1000); //读超时
		} catch (SocketException e) {
			e.printStackTrace();
		} 
	}
	
	@Override
	public final void connect(String iServAddr, int iServPort) throws Exception {
		SocketAddress s = new InetSocketAddress(iServAddr.trim(), iServPort);
		socket.connect(s, 10 * 1000); //连接10秒
		output = socket.getOutputStream();
		inputStream = socket.getInputStream();
		dataInput = new DataInputStream(inputStream);
	}

	@Override
	public final Packet receive() throws Exception {
		dataInput.readFully(header);
		receivedBytes += header.length;
		int type = HeaderCodec.readCommand(header);
		byte packetTypeIndex = header[0];
		// The field counts two extra bytes. A length of 102 means a 100-byte body, and a field
		// below 2 gives a negative length, which is rejected below.
		int len = HeaderCodec.readLength(header) - 2;
		int seq = HeaderCodec.readSequence(header);
		Log.d("","receive seq --> " + seq);
		// The bound keeps the buffer within what a 2-byte length can express.
		if (len < 0 || len > 65535){
			throw new IOException();
		} else {
			byte[] data = new byte[len];
			try {
				dataInput.readFully(data, 0, len);
				receivedBytes += len;
			} catch (Exception e) {
				throw e;
			}
			Packet packet = null;

			try {
				MessageType[] messageTypes = MessageType.values();
				// The header byte is signed, so values of 128 and above read as negative. These
				// return null, as do indexes past the enum. The body has already been consumed, so
				// the stream stays aligned on the next frame.
				if (packetTypeIndex < 0 || packetTypeIndex >= messageTypes.length) {
					return null;
				}
				// An unknown command or a failed init also yields null rather than an exception.
				packet = PacketFactory.create(type);
				if (null != packet) {
					packet.init(messageTypes[packetTypeIndex], len, seq, data);
				}
			} catch (Exception e) {
				Log.d("",  "" + e.getMessage());
				packet = null;
			}
			
			return packet;
		}
	}

	@Override
	public final synchronized void send(Packet packet) throws Exception {
		byte[] body = null;
		try {
			body = packet.getBody();
		} catch (Exception e) {
			throw new TaldelorEncodException("encrypt failed." + e.getMessage());
		}
		
		output.write(packet.getType().ordinal());
		// The length, sequence and session id are each written as two bytes, matching the 7-byte
		// header that receive reads.
		output.write(ByteEncoder.encodeShort(body.length + 2), 0, 2);
		output.write(ByteEncoder.encodeShort(packet.getSequence()), 0, 2);
		output.write(ByteEncoder.encodeShort(packet.getSessionId()), 0, 2);
		output.write(body, 0, body.length);
		sentBytes += header.length;
		sentBytes += body.length;
		output.flush();
		// The recorded size includes the 7 header bytes.
		packet.setSentSize(body.length + header.length);
	}

	@Override
	public final void disconnect() throws Exception {
		// Each shutdown step swallows its own error, so close is still attempted.
		try {
			socket.shutdownInput();
		} catch (Exception e1){}
		try {
			socket.shutdownOutput();
		} catch (Exception e2){}
		try {
			socket.close();
		} catch (Exception e3){}
	}

	@Override
	protected final void finalize() throws Throwable {
		super.finalize();
		try {
			socket.shutdownInput();
		} catch (Exception e1){}
		try {
			socket.shutdownOutput();
		} catch (Exception e2){}
		try {
			socket.close();
		} catch (Exception e3){}
	}
	
	@Override
	public final long getSentBytes(){
		return sentBytes;
	}
	
	@Override
	public final long getReceivedBytes(){
		return receivedBytes;
	}

}
