/*
 * Runs a voice session in stages. login() does a blocking exchange on a one-off SocketConnection
 * and, on code 0, keeps the session id and secret and starts a SelectorThread that gets this
 * object as its MessageSink and the shared timer. Room and voice requests then go out through that
 * thread and come back through handle(). Recording, downloads and playback each run on a thread of
 * their own. Every listener call is posted to the main looper, so callbacks run on the main
 * thread.
 */
package com.taldelor.api;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;

import com.taldelor.api.bean.TaldelorMessage;
import com.taldelor.api.bean.TaldelorRoom;
import com.taldelor.api.bean.TaldelorTargetable;
import com.taldelor.api.bean.TaldelorUser;
import com.taldelor.api.bean.TaldelorVoiceMessage;
import com.taldelor.api.media.WhineMode;
import com.taldelor.api.net.MessageSink;
import com.taldelor.api.net.Packet;
import com.taldelor.api.net.packet.control.ConnectResultPacket;
import com.taldelor.api.net.packet.message.LoginPacket;
import com.taldelor.api.net.packet.message.RoomPacket;
import com.taldelor.api.net.packet.message.VoicePacket;
import com.taldelor.api.net.protocol.MessageType;
import com.taldelor.api.net.socket.SelectorThread;
import com.taldelor.api.net.socket.SocketConnection;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.Selector;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * One user's session with the voice server. Login is a blocking exchange on a SocketConnection;
 * the session (rooms, voice, pings) then runs on a SelectorThread, whose packets this class turns
 * into listener calls on the main thread.
 */
public class TaldelorAPI implements MessageSink {
	public static final int SAMPLE_RATE = 8000;
	/**
	 * 16 bytes per millisecond, from 8000 samples a second at 2 bytes each; a 60000 ms limit is
	 * 960000 bytes.
	 */
	private static final int BYTES_PER_MS = SAMPLE_RATE * 2 / 1000;
	/**
	 * Largest slice per VoicePacket; with 23 bytes of other fields, its plain body of 32791 bytes
	 * stays under a frame's 65533.
	 */
	private static final int VOICE_PART = 32768;

	private final Handler main;
	private final String appKey;
	private final String userName;
	private final String host;
	private final int port;
	private final List<TaldelorLoginListener> loginListeners = new CopyOnWriteArrayList<TaldelorLoginListener>();
	private final List<TaldelorRoomListener> roomListeners = new CopyOnWriteArrayList<TaldelorRoomListener>();
	private final List<TaldelorUserListener> userListeners = new CopyOnWriteArrayList<TaldelorUserListener>();
	private final List<TaldelorChatListener> chatListeners = new CopyOnWriteArrayList<TaldelorChatListener>();
	/** Voice messages waiting for the server's answer, by their last part. */
	private final Map<Packet, TaldelorVoiceMessage> sending = new ConcurrentHashMap<Packet, TaldelorVoiceMessage>();
	/**
	 * Daemon timer handed to the SelectorThread; logout cancels it, and a cancelled Timer takes no
	 * new tasks.
	 */
	private final Timer timer = new Timer(true);
	private volatile SelectorThread selectorThread;
	/**
	 * Session id and secret from the login reply; exchange() decodes replies with the secret, and
	 * logout encrypts its request with it.
	 */
	private volatile long sessionId;
	private volatile byte[] secret;
	private volatile boolean talking;
	private volatile AudioTrack player;

	public TaldelorAPI(Context context, String userName) {
		Taldelor taldelor = Taldelor.getInstance();
		this.main = new Handler(context.getMainLooper());
		this.appKey = taldelor.getProperty("taldelor.app.appkey", "");
		this.userName = userName;
		this.host = taldelor.getProperty("taldelor.server.host", "");
		// Settings are read once, so a later Taldelor.init leaves this instance as it is; a port
		// that is not a number makes parseInt throw.
		this.port = Integer.parseInt(taldelor.getProperty("taldelor.server.port", "0"));
	}

	public void login() {
		new Thread(() -> {
			int code;
			try {
				// On a fresh instance secret is still null, so this request and its reply go
				// unencrypted.
				LoginPacket reply = (LoginPacket) exchange(new LoginPacket(MessageType.LOGIN, appKey, userName));
				code = reply.getCode();
				if (code == 0) {
					sessionId = reply.getSession();
					secret = reply.getSessionSecret();
					selectorThread = new SelectorThread(Selector.open(), this, sessionId, secret, timer);
					selectorThread.start();
				}
			} catch (Exception e) {
				code = -1;
			}
			final int result = code;
			// onLogin gets the server's code, or -1 if the exchange or the selector setup threw.
			post(loginListeners, l -> l.onLogin(appKey, userName, result));
		}).start();
	}

	/**
	 * Shuts the selector and timer down at once, then sends LOGOUT over its own blocking exchange;
	 * onLogout gets the server's code or -1.
	 */
	public void logout() {
		if (selectorThread != null) {
			selectorThread.shutdown(true);
		}
		timer.cancel();
		new Thread(() -> {
			int code;
			try {
				LoginPacket request = new LoginPacket(MessageType.LOGOUT, appKey, userName);
				request.setClientId(sessionId);
				request.setSecret(secret);
				code = ((LoginPacket) exchange(request)).getCode();
			} catch (Exception e) {
				code = -1;
			}
			final int result = code;
			post(loginListeners, l -> l.onLogout(appKey, userName, result));
		}).start();
	}

	/**
	 * Uses one request per connection: connect, send, take one reply, decode it. The disconnect
	 * runs even when a step throws, and the exception goes to the caller.
	 */
	private Packet exchange(Packet request) throws Exception {
		SocketConnection connection = new SocketConnection();
		try {
			connection.connect(host, port);
			connection.send(request);
			Packet reply = connection.receive();
			reply.setSecret(secret);
			reply.decode();
			return reply;
		} finally {
			connection.disconnect();
		}
	}

	public void enterRoom(TaldelorRoom room) {
		send(new RoomPacket(MessageType.ENTER_ROOM, room.getId()));
	}

	public void leaveRoom(TaldelorRoom room) {
		send(new RoomPacket(MessageType.LEAVE_ROOM, room.getId()));
	}

	/**
	 * Any exception, including the one from a null selectorThread before login, turns into a
	 * status-2 failure that is handled at once on the caller's thread.
	 */
	private void send(Packet p) {
		p.setClientId(sessionId);
		try {
			selectorThread.send(host, port, p);
		} catch (Exception e) {
			p.setStatus(2);
			handle(p);
		}
	}

	/**
	 * Records from the microphone until stopTalk, or until maxMillis of audio (state 504).
	 */
	public void startTalkTo(final TaldelorTargetable target, final WhineMode whineMode,
			final boolean sendWithFile, final int maxMillis) {
		// Set before the thread starts, so a stopTalk right after this call ends recording before
		// the first read.
		talking = true;
		post(chatListeners, l -> l.onStartTalkTo(appKey, userName, target, whineMode, sendWithFile));
		new Thread(() -> {
			ByteArrayOutputStream voice = new ByteArrayOutputStream();
			int max = maxMillis * BYTES_PER_MS;
			int state = 0;
			try {
				int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT);
				AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
						AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
				byte[] buffer = new byte[size];
				recorder.startRecording();
				while (talking) {
					// Asks for no more than the budget left: maxMillis 1000 gives 16000 bytes, and
					// with 15000 already kept, at most 1000 are read.
					int n = recorder.read(buffer, 0, Math.min(buffer.length, max - voice.size()));
					// A negative count is an AudioRecord error code and becomes the record state.
					if (n < 0) {
						state = n;
						break;
					}
					voice.write(buffer, 0, n);
					if (voice.size() >= max) {
						state = 504;
						break;
					}
				}
				recorder.stop();
				recorder.release();
			} catch (Exception e) {
				state = -1;
			}
			// Cleared here too, since a 504 or an error ends the loop with talking still true.
			talking = false;
			TaldelorVoiceMessage message = new TaldelorVoiceMessage(new TaldelorUser(userName), target);
			message.setVoiceData(voice);
			final int recordState = state;
			// recordTime is in milliseconds, so 16000 bytes report 1000; the stream itself goes
			// into the message.
			post(chatListeners, l -> l.onStopTalkTo(appKey, userName, target, whineMode, sendWithFile,
					message, voice.size() / BYTES_PER_MS, recordState));
		}).start();
	}

	public void stopTalk() {
		talking = false;
	}

	/**
	 * Sends a voice message to its room; the answer sets its record id and download URL.
	 */
	public void sendMessageToTarget(TaldelorMessage message) {
		// Only a voice message to a room fits here: other types fail the casts with
		// ClassCastException.
		TaldelorVoiceMessage voice = (TaldelorVoiceMessage) message;
		long room = ((TaldelorRoom) voice.getTarget()).getId();
		byte[] data = voice.getVoiceData().toByteArray();
		// Ceiling division with at least one part: 0 bytes give 1 empty part, 32768 give 1, and
		// 32769 give 2.
		int parts = Math.max(1, (data.length + VOICE_PART - 1) / VOICE_PART);
		VoicePacket[] packets = new VoicePacket[parts];
		for (int i = 0; i < parts; i++) {
			// Part i spans bytes i*32768 up to the next boundary or the end; only the last part is
			// flagged as last.
			packets[i] = new VoicePacket(room, Arrays.copyOfRange(data, i * VOICE_PART,
					Math.min(data.length, (i + 1) * VOICE_PART)), i == parts - 1);
		}
		// Registered before any part goes out, so an answer or failure for the last part always
		// finds its message; earlier parts have no entry.
		sending.put(packets[parts - 1], voice);
		for (VoicePacket p : packets) {
			send(p);
		}
	}

	@Override
	public void handle(Packet p) {
		// 2 marks a send this client could not make; anything else is a received packet whose own
		// code decides.
		int code = p.getStatus() == 2 ? 2 : 0;
		if (p instanceof ConnectResultPacket) {
			// Any result but -1 means the connection closed; every waiting voice message is then
			// reported once with code 1.
			if (((ConnectResultPacket) p).getResult() != -1) {
				// the pending requests are dropped with the connection
				for (Packet sent : sending.keySet()) {
					sentVoice(sending.remove(sent), null, 1);
				}
			}
		} else if (p instanceof RoomPacket) {
			RoomPacket r = (RoomPacket) p;
			final TaldelorRoom room = new TaldelorRoom(r.getRoomId());
			// The result is 2 for a failed send, otherwise the server's code; onEnterRoom always
			// gets a null note.
			final int result = code == 0 ? r.getCode() : code;
			if (p.getType() == MessageType.ENTER_ROOM) {
				post(roomListeners, l -> l.onEnterRoom(appKey, userName, room, null, result));
			} else {
				post(roomListeners, l -> l.onLeaveRoom(appKey, userName, room, result));
			}
		} else if (p instanceof VoicePacket) {
			VoicePacket v = (VoicePacket) p;
			// A failed send is its own key in sending, while an answer is keyed by the request it
			// answers; no request means another member's push.
			Packet request = code == 2 ? p : p.getRequest();
			if (request != null) {
				sentVoice(sending.remove(request), v, code == 0 ? v.getCode() : code);
			} else {
				final TaldelorVoiceMessage received = new TaldelorVoiceMessage(new TaldelorUser(v.getSender()),
						new TaldelorRoom(v.getRoomId()));
				received.setRecordID(v.getRecordId());
				received.setDownloadUrl(v.getUrl());
				post(chatListeners, l -> l.onReceiveMessage(appKey, userName, received));
			}
		}
	}

	/**
	 * Removing from sending before this call means each message reports only once; answer is read
	 * only on code 0, because it is null for code 1.
	 */
	private void sentVoice(final TaldelorVoiceMessage message, VoicePacket answer, final int code) {
		if (message == null) {
			return; // a part before the last, or already answered
		}
		if (code == 0) {
			message.setRecordID(answer.getRecordId());
			message.setDownloadUrl(answer.getUrl());
		}
		post(chatListeners, l -> l.onSendMessage(appKey, userName, message, code));
	}

	/**
	 * Fetches url, handing each chunk to onProgressUpdate, then onDownloadRes with 0, or the HTTP
	 * status or -1 on failure.
	 */
	public void downloadRes(final String url, final String localPath, final TaldelorProgressListener listener) {
		new Thread(() -> {
			int code = 0;
			try {
				HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
				// Any status but 200, such as 404, becomes the result, and no body is read.
				if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
					code = http.getResponseCode();
				} else {
					final long size = http.getContentLengthLong();
					InputStream in = http.getInputStream();
					byte[] buffer = new byte[4096];
					long done = 0;
					for (int n; (n = in.read(buffer)) > 0;) {
						done += n;
						// Copied because buffer is refilled before the main thread runs the posted
						// call.
						final byte[] chunk = Arrays.copyOf(buffer, n);
						final long downloaded = done;
						// localPath is only handed on to the listener, along with a null message
						// id.
						main.post(() -> listener.onProgressUpdate(appKey, null, url, localPath, size, downloaded,
								chunk, 0, chunk.length));
					}
					in.close();
				}
				http.disconnect();
			} catch (Exception e) {
				code = -1;
			}
			final int result = code;
			main.post(() -> listener.onDownloadRes(appKey, null, url, localPath, result));
		}).start();
	}

	/**
	 * Plays 16-bit mono PCM from in until it ends or stopPlayStream is called.
	 */
	public void startPlayStream(final InputStream in, final TaldelorStreamPlayListener listener) {
		final AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, AudioTrack.getMinBufferSize(
						SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT),
				AudioTrack.MODE_STREAM);
		// Replacing player also ends any earlier stream, because that stream's loop then finds
		// another track here.
		player = track;
		new Thread(() -> {
			main.post(listener::onPlayStart);
			try {
				// Size estimate is taken once and is at least 1, so the division is never by zero;
				// 4096 bytes written out of 8000 gives 0.512.
				float total = Math.max(1, in.available());
				track.play();
				byte[] buffer = new byte[4096];
				int done = 0;
				// player is checked before each read, so stopPlayStream ends playback after the
				// current write.
				for (int n; player == track && (n = in.read(buffer)) > 0;) {
					track.write(buffer, 0, n);
					done += n;
					final float progress = done / total;
					main.post(() -> listener.onPlaying(progress));
				}
				track.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			track.release();
			main.post(listener::onPlayStop);
		}).start();
	}

	public void stopPlayStream() {
		player = null;
	}

	/**
	 * Posts one task per event that calls each listener in turn; CopyOnWriteArrayList iteration
	 * uses a snapshot, so a callback may add or remove listeners.
	 */
	private <L> void post(final List<L> listeners, final Consumer<L> call) {
		main.post(() -> {
			for (L l : listeners) {
				call.accept(l);
			}
		});
	}

	public void addLoginListener(TaldelorLoginListener l) {
		loginListeners.add(l);
	}

	public void removeLoginListener(TaldelorLoginListener l) {
		loginListeners.remove(l);
	}

	public void addRoomListener(TaldelorRoomListener l) {
		roomListeners.add(l);
	}

	public void removeRoomListener(TaldelorRoomListener l) {
		roomListeners.remove(l);
	}

	public void addUserListener(TaldelorUserListener l) {
		userListeners.add(l);
	}

	public void removeUserListener(TaldelorUserListener l) {
		userListeners.remove(l);
	}

	public void addChatListener(TaldelorChatListener l) {
		chatListeners.add(l);
	}

	public void removeChatListener(TaldelorChatListener l) {
		chatListeners.remove(l);
	}
}
