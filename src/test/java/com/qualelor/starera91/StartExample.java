/*
 * Runs the whole voice path once and prints it. An in-process TaldelorServer runs on a free port,
 * the activity logs into a room, a tone is recorded for 1.5 seconds and sent, and the player logs
 * out. The printer proxies report SDK callbacks as they arrive. The sent flag, set inside the send
 * callback, ends the wait for the upload. Timing comes from real sleeps, with the main looper
 * idled in between.
 */
package com.qualelor.starera91;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.taldelor.api.TaldelorChatListener;
import com.taldelor.api.TaldelorLoginListener;
import com.taldelor.api.TaldelorRoomListener;
import com.taldelor.api.bean.TaldelorMessage;
import com.taldelor.api.bean.TaldelorRoom;
import com.taldelor.server.TaldelorServer;

import java.io.File;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The start: Robolectric plays Android (MyApplication, then Starera as the launcher activity),
 * this class plays the C++ game, and the Taldelor server stand-in runs in-process on a free
 * loopback port. Run: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	/**
	 * This is set inside the proxy and read by the test thread's wait loop. volatile makes the
	 * write visible there.
	 */
	private volatile boolean sent;

	/** Prints the SDK's callbacks as they arrive. */
	private <T> T printer(Class<T> type) {
		// One handler serves every method of the interface and picks its output by method name.
		// Methods it does not know are ignored.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			switch (method.getName()) {
			case "onLogin":
				System.out.println("logged in as " + args[1] + ", code " + args[2]);
				break;
			case "onEnterRoom":
				System.out.println("entered room " + ((TaldelorRoom) args[2]).getId() + ", code " + args[4]);
				break;
			case "onSendMessage":
				// The record id is taken now, because the file size is printed later from the main
				// looper.
				String id = ((TaldelorMessage) args[2]).getRecordID();
				// Starera's own listener, which saves the file, may come after this one
				new Handler(Looper.getMainLooper()).post(() -> System.out.println("voice sent, code " + args[3]
						+ ", record id " + id + " from the server, saved as " + new File("/sdcard/taldelor/sendvoices/"
						+ id).length() + " bytes in /sdcard/taldelor/sendvoices/" + id));
				sent = true;
				break;
			default:
			}
			// A proxy that returns null for a boolean method would throw when the value is
			// unboxed, so boolean methods get false and all others get null.
			return method.getReturnType() == boolean.class ? false : null;
		}));
	}

	private static void run(long millis) throws InterruptedException {
		// Work that the SDK posts to the main looper runs only when the looper is idled, so this
		// idles it every 10 ms until the wall-clock time is up.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void start() throws Exception {
		TaldelorServer server = new TaldelorServer(0);
		// The properties are set before the activity is built, so its login reaches this server.
		System.setProperty("taldelor.server.host", server.getHost());
		System.setProperty("taldelor.server.port", String.valueOf(server.getPort()));
		System.out.println("voice server stand-in on " + server.getHost() + ":" + server.getPort());
		// the microphone: a 440 Hz tone, delivered at its real pace (8000 16-bit samples a second)
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			private int sample;

			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				try {
					// size bytes are size / 2 samples, and at 8000 samples a second that takes
					// size / 16 ms. For example, 3200 bytes sleep for 200 ms.
					Thread.sleep(size / 16);
				} catch (InterruptedException e) {
					return -1;
				}
				// sample keeps counting across calls, so the tone stays continuous between
				// buffers. An odd trailing byte is left unwritten.
				for (int i = 0; i + 1 < size; i += 2, sample++) {
					// The amplitude is 8000 out of 32767. The low byte is written first, then the
					// high byte.
					short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 8000));
					data[offset + i] = (byte) value;
					data[offset + i + 1] = (byte) (value >> 8);
				}
				return size;
			}
		});

		Starera game = Robolectric.buildActivity(Starera.class).setup().get();
		game.LoginRoom("player1");
		// The listeners are added right after LoginRoom and before any idling, so the callbacks
		// from that login are still printed.
		game.api.addLoginListener(printer(TaldelorLoginListener.class));
		game.api.addRoomListener(printer(TaldelorRoomListener.class));
		game.api.addChatListener(printer(TaldelorChatListener.class));
		run(1000);
		game.RecordBegin("player1");
		run(1500);
		game.SendVoice();
		// The loop waits at most 100 × 100 ms = 10 s for the send callback.
		for (int i = 0; i < 100 && !sent; i++) {
			run(100);
		}
		TaldelorService.logout(game);
		run(500);
		server.stop();
	}
}
