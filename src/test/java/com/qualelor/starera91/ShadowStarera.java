/*
 * Replaces Starera's native and voice-button methods with recorders that add one text line each to
 * calls. Tests clear the list, act, and then compare it. It is copy-on-write because lines can be
 * added on other threads while a test thread reads it.
 */
package com.qualelor.starera91;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Records the calls that Starera makes into the game's native library.
 */
@Implements(Starera.class)
public class ShadowStarera extends ShadowActivity {
	static final List<String> calls = new CopyOnWriteArrayList<String>();

	@Implementation
	protected static void playCompletion() {
		calls.add("playCompletion");
	}

	@Implementation
	protected static void nativeWebViewEndCallBack() {
		calls.add("webViewEnd");
	}

	@Implementation
	protected static void login91(String uid, String sid) {
		calls.add("login91 " + uid + " " + sid);
	}

	@Implementation
	protected void EnableVoiceBtn(boolean enable) {
		calls.add("voiceBtn " + enable);
	}

	@Implementation
	protected void AddVoiceMsgInClient(String messageId, String speaker) {
		calls.add("voiceMsg " + messageId + " " + speaker);
	}
}
