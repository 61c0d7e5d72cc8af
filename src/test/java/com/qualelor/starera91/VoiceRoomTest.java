/*
 * Tests the activity's voice room against an in-process TaldelorServer on a free port. setUp
 * points the SDK at the server through system properties. It also feeds the microphone a byte ramp
 * at 16 bytes per millisecond of real time. Each test enters a room through enterRoom. It then
 * waits, while idling the main looper, until ShadowStarera's call log or the heard list shows the
 * expected callbacks. tearDown stops the server, so every test gets its own.
 */
package com.qualelor.starera91;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.taldelor.api.TaldelorAPI;
import com.taldelor.api.TaldelorLoginListener;
import com.taldelor.api.TaldelorRoomListener;
import com.taldelor.api.bean.TaldelorRoom;
import com.taldelor.api.bean.TaldelorUser;
import com.taldelor.api.bean.TaldelorVoiceMessage;
import com.taldelor.api.media.WhineMode;
import com.taldelor.server.TaldelorServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The voice room, through Starera and the server stand-in, with a microphone that delivers
 * audio at its real pace.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStarera.class)
public class VoiceRoomTest {
	/**
	 * Sent and received voices are saved in these folders, each file named by its record id.
	 */
	private static final String SENT = "/sdcard/taldelor/sendvoices/";
	private static final String RECEIVED = "/sdcard/taldelor/recvvoices/";

	private TaldelorServer server;
	private ActivityController<Starera> controller;
	private Starera activity;
	/** Everything that the test's own listeners heard, as text. */
	private final List<String> heard = new CopyOnWriteArrayList<String>();

	@Before
	public void setUp() throws Exception {
		server = new TaldelorServer(0);
		System.setProperty("taldelor.server.host", server.getHost());
		System.setProperty("taldelor.server.port", String.valueOf(server.getPort()));
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(size / 16); // 8000 samples of 2 bytes a second
				} catch (InterruptedException e) {
					return -1;
				}
				// Byte i gets i + 1, so every buffer starts 1, 2, 3 and so on. The send test
				// checks this through the saved file's second byte.
				for (int i = 0; i < size; i++) {
					data[offset + i] = (byte) (i + 1);
				}
				return size;
			}
		});
		ShadowStarera.calls.clear();
		controller = Robolectric.buildActivity(Starera.class).setup();
		activity = controller.get();
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	private void await(BooleanSupplier condition) throws InterruptedException {
		// The deadline is 20 seconds. A timeout fails with both logs in the message so the stall
		// can be seen.
		for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean();) {
			if (System.currentTimeMillis() > end) {
				fail("timed out: " + heard + ShadowStarera.calls);
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** A listener of type, recording each call as "method arg0 arg1 ...". */
	private <T> T listener(Class<T> type) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			// Object methods are answered by the test instance, so equals, hashCode and toString
			// work when the SDK stores or removes the proxy.
			if (method.getDeclaringClass() == Object.class) {
				return method.invoke(this, args);
			}
			StringBuilder call = new StringBuilder(method.getName());
			for (Object arg : args) {
				// A room is logged by its id, so lines compare against plain numbers such as
				// 13170.
				call.append(' ').append(arg instanceof TaldelorRoom ? ((TaldelorRoom) arg).getId() : arg);
			}
			heard.add(call.toString());
			return null;
		}));
	}

	private void enterRoom(String name) throws InterruptedException {
		ShadowStarera.calls.clear();
		activity.LoginRoom(name);
		// A login that reaches the room gives exactly three voice-button calls: on, off, on.
		await(() -> ShadowStarera.calls.size() == 3);
		assertEquals("[voiceBtn true, voiceBtn false, voiceBtn true]", ShadowStarera.calls.toString());
	}

	/** Records for millis, sends, and returns the record id that the server gave. */
	private String recordAndSend(String speaker, long millis) throws InterruptedException {
		ShadowStarera.calls.clear();
		activity.RecordBegin(speaker);
		// The sleep is real because the microphone source delivers at real pace. For example, 1300
		// ms gives about 20800 bytes.
		Thread.sleep(millis);
		activity.SendVoice();
		await(() -> !ShadowStarera.calls.isEmpty());
		// The line reads "voiceMsg id speaker", so the second field is the record id.
		String[] call = ShadowStarera.calls.get(0).split(" ");
		assertEquals("voiceMsg", call[0]);
		assertEquals(speaker, call[2]);
		return call[1];
	}

	@Test
	public void loginEntersTheRoomAndASecondLoginReplacesTheFirst() throws Exception {
		HashMap<String, VoiceMsg> msgList = ReflectionHelpers.getStaticField(Starera.class, "msgList");
		// msgList is static, so an entry left from before must be gone after a login.
		msgList.put("old", new VoiceMsg(true));
		enterRoom("alice");
		assertTrue(msgList.isEmpty());

		TaldelorAPI first = activity.api;
		first.addLoginListener(listener(TaldelorLoginListener.class));
		enterRoom("alice2");
		// A second LoginRoom logs the first api out, with code 0, for the first name.
		await(() -> heard.contains("onLogout YOUR_TALDELOR_APP_KEY alice 0"));

		// An empty name fails with code 2. The empty name leaves two spaces in the line, and the
		// logout is heard's first entry, so this is the second.
		activity.LoginRoom("");
		activity.api.addLoginListener(listener(TaldelorLoginListener.class));
		await(() -> heard.size() == 2);
		assertEquals("onLogin YOUR_TALDELOR_APP_KEY  2", heard.get(1));
	}

	@Test
	public void recordedVoiceIsSentAndSavedUnderTheServersId() throws Exception {
		enterRoom("alice");
		String id = recordAndSend("alice", 1300);
		byte[] saved = Files.readAllBytes(new File(SENT + id).toPath());
		// 1000 × 16 bytes is the floor for a 1300 ms recording, leaving slack for the time
		// recording takes to start.
		assertTrue(saved.length >= 1000 * 16);
		// A second byte of 2 shows the file starts at the beginning of a microphone buffer.
		assertEquals(2, saved[1]);

		ShadowStarera.calls.clear();
		activity.RecordBegin("alice");
		// A send right after RecordBegin is too short: it shows a toast and hands no voice message
		// to the game.
		activity.SendVoice();
		await(() -> "录音时间过短".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(ShadowStarera.calls.isEmpty());
	}

	@Test
	public void recordingStopsItselfAtItsMaximumAndIsSent() throws Exception {
		enterRoom("alice");
		ShadowStarera.calls.clear();
		// The 1200 ms maximum stops the recording without SendVoice, so the file is exactly 1200 ×
		// 16 = 19200 bytes.
		activity.api.startTalkTo(activity.room, WhineMode.DEFAULT, false, 1200);
		await(() -> !ShadowStarera.calls.isEmpty());
		assertEquals("录音时间到", ShadowToast.getTextOfLatestToast());
		String id = ShadowStarera.calls.get(0).split(" ")[1];
		assertEquals(1200 * 16, new File(SENT + id).length());
	}

	@Test
	public void anotherMembersVoiceIsDownloadedAndSaved() throws Exception {
		enterRoom("alice");
		// A second client on the same server, in the same room, sends the voice that alice should
		// receive.
		TaldelorAPI bob = new TaldelorAPI(RuntimeEnvironment.getApplication(), "bob");
		bob.addLoginListener(listener(TaldelorLoginListener.class));
		bob.addRoomListener(listener(TaldelorRoomListener.class));
		bob.login();
		await(() -> heard.contains("onLogin YOUR_TALDELOR_APP_KEY bob 0"));
		bob.enterRoom(activity.room);
		await(() -> heard.contains("onEnterRoom YOUR_TALDELOR_APP_KEY bob 13170 null 0"));

		byte[] clip = new byte[40000]; // more than one frame's worth
		// A non-zero last byte makes a lost final piece show up in the byte comparison.
		clip[39999] = 9;
		ByteArrayOutputStream voice = new ByteArrayOutputStream();
		voice.write(clip);
		TaldelorVoiceMessage message = new TaldelorVoiceMessage(new TaldelorUser("bob"), activity.room);
		message.setVoiceData(voice);
		ShadowStarera.calls.clear();
		bob.sendMessageToTarget(message);
		await(() -> !ShadowStarera.calls.isEmpty());
		assertEquals("voiceMsg " + message.getRecordID() + " bob", ShadowStarera.calls.get(0));
		assertArrayEquals(clip, Files.readAllBytes(new File(RECEIVED + message.getRecordID()).toPath()));
	}

	@Test
	public void playSendsTheSavedBytesToTheSpeaker() throws Exception {
		enterRoom("alice");
		String id = recordAndSend("alice", 1100);
		ByteArrayOutputStream played = new ByteArrayOutputStream();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
		// An unknown id starts no player.
		activity.PlayVoiceMsg("unknown");
		assertNull(ReflectionHelpers.getField(activity.api, "player"));

		activity.PlayVoiceMsg(id);
		byte[] saved = Files.readAllBytes(new File(SENT + id).toPath());
		// The wait lasts until the speaker has taken as many bytes as the file holds. Then the
		// bytes are compared.
		await(() -> played.size() == saved.length);
		assertArrayEquals(saved, played.toByteArray());
	}

	@Test
	public void leavingStopsPlaybackLeavesTheRoomAndEmptiesTheFolders() throws Exception {
		enterRoom("alice");
		recordAndSend("alice", 1100);
		// A file is placed in the received folder so that its removal on destroy can be seen.
		new File(RECEIVED).mkdirs();
		assertTrue(new File(RECEIVED + "7").createNewFile());
		TaldelorAPI api = activity.api;
		api.addRoomListener(listener(TaldelorRoomListener.class));
		// Destroying the activity must stop playback, leave the room, drop the chat listeners and
		// empty both voice folders.
		controller.pause().stop().destroy();
		await(() -> heard.contains("onLeaveRoom YOUR_TALDELOR_APP_KEY alice 13170 0"));
		assertNull(ReflectionHelpers.getField(api, "player"));
		assertEquals(1, ReflectionHelpers.<List<?>>getField(api, "roomListeners").size());
		assertTrue(ReflectionHelpers.<List<?>>getField(api, "chatListeners").isEmpty());
		assertEquals(0, new File(SENT).list().length);
		assertEquals(0, new File(RECEIVED).list().length);
	}
}
