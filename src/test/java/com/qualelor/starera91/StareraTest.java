/*
 * Runs the Starera activity under Robolectric, with ShadowStarera recording its native calls. Each
 * test starts with a cleared call log, a signed-out NdCommplatform and a freshly set-up activity.
 * The tests then check the layout, web and video views, dialogs, device queries, lifecycle toasts,
 * sign-in and payment checks. The main looper is idled after actions whose effect is posted
 * instead of done at once.
 */
package com.qualelor.starera91;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.gc.widget.NdToolBar;
import com.umeng.analytics.MobclickAgent;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStarera.class)
public class StareraTest {
	private ActivityController<Starera> controller;
	private Starera activity;

	@Before
	public void setUp() {
		ShadowStarera.calls.clear();
		// The NdCommplatform instance outlives a single test, so a null account is set here to
		// undo any earlier sign-in. startLogin and change then see no account.
		NdCommplatform.getInstance().signIn(null, null);
		// setup() takes the activity through create, start and resume, so each test begins with a
		// visible, resumed activity.
		controller = Robolectric.buildActivity(Starera.class).setup();
		activity = controller.get();
	}

	private static void idle() {
		// Runs the tasks now due on the main looper. Assertions that follow an activity call need
		// the work that call posted to have run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void appStartsWithTheGlViewAsContent() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
		assertSame(activity, Starera.mInstance);
		assertSame(activity, Starera.getInstance());
		assertSame(activity.findViewById(android.R.id.content),
				Cocos2dxGLSurfaceView.getInstance().getParent());

		// closed before any voice room login
		controller.pause().stop().destroy();
		assertTrue(activity.isDestroyed());
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void webViewIsPlacedAndItsBackButtonRemovesIt() {
		// At xhdpi, 1 dip is 2 px, which sets the back button's size.
		activity.displayWebView("http://localhost/news", 100, 50, 600, 400);
		idle();
		WebView web = ReflectionHelpers.getField(activity, "mWebView");
		ImageButton back = ReflectionHelpers.getField(activity, "mBackButton");
		RelativeLayout layout = ReflectionHelpers.getField(activity, "mWebLayout");
		assertEquals("http://localhost/news", shadowOf(web).getLastLoadedUrl());
		RelativeLayout.LayoutParams place = (RelativeLayout.LayoutParams) back.getLayoutParams();
		// The button's right edge meets the web view's right edge: 100 + 600 - 104 = 596. Its top
		// is 20 px below the view's top of 50.
		assertEquals(596, place.leftMargin);
		assertEquals(70, place.topMargin);
		assertEquals(104, place.width);
		assertEquals(R.drawable.back_button, shadowOf(back.getBackground()).getCreatedFromResId());

		// One click must remove the whole web layout, destroy the WebView and report the end to
		// native code exactly once.
		back.performClick();
		idle();
		assertEquals(0, layout.getChildCount());
		assertTrue(shadowOf(web).wasDestroyCalled());
		assertEquals(Collections.singletonList("webViewEnd"), ShadowStarera.calls);
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void dipAndPxRoundHalfAwayFromZero() {
		// With a density of 2: 52 becomes 104, and -3 becomes -6.
		assertEquals(104, Starera.convertDipOrPx(activity, 52));
		assertEquals(-6, Starera.convertDipOrPx(activity, -3));
		// 105 / 2 = 52.5 rounds to 53, and -52.5 rounds to -53, so halves go away from zero rather
		// than up.
		assertEquals(53, Starera.convertPxOrDip(activity, 105));
		assertEquals(-53, Starera.convertPxOrDip(activity, -105));
	}

	@Test
	public void videoPlaysAndItsEndReachesTheGame() {
		activity.playVideo("/sdcard/intro.mp4");
		// Robolectric records the started intent but does not launch it, so the test builds
		// VideoActivity from that intent itself.
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(new ComponentName(activity, VideoActivity.class), intent.getComponent());

		VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
		VideoView view = (VideoView) ((android.view.ViewGroup) video.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("/sdcard/intro.mp4", shadowOf(view).getVideoPath());
		// The completion listener gets a null player here, and it still finishes the video
		// activity.
		shadowOf(view).getOnCompletionListener().onCompletion(null);
		assertTrue(video.isFinishing());

		shadowOf(activity).receiveResult(intent, VideoActivity.RESULT_OK, null);
		// The result handler waits 100 ms before calling playCompletion: nothing has happened at
		// 99 ms, and the call appears at 100 ms.
		shadowOf(Looper.getMainLooper()).idleFor(99, TimeUnit.MILLISECONDS);
		assertTrue(ShadowStarera.calls.isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MILLISECONDS);
		assertEquals(Collections.singletonList("playCompletion"), ShadowStarera.calls);
	}

	@Test
	public void dialogsShowAndExitAsksFirst() {
		activity.showDialog("公告", "维护");
		idle();
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("维护", shadowOf(shown).getMessage());

		// showExit shows its dialog without a looper idle, unlike showDialog.
		activity.showExit();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定退出游戏?", shadowOf(exit).getTitle());
		// The negative button only closes the dialog and leaves the activity running.
		exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(exit.isShowing());
		assertFalse(activity.isFinishing());

		activity.showExit();
		// The positive button must end in System.exit(0). The idle is inside the action because
		// the exit may come from posted work.
		ExitTrap.expectExit(() -> {
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
		});
	}

	@Test
	public void deviceInfo() {
		// getDeviceId_2 reads the TelephonyManager's id, which needs READ_PHONE_STATE to be
		// granted first.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("860000000000001");
		assertEquals("860000000000001", activity.getDeviceId_2());
		assertEquals(Build.MODEL, activity.getModel());
		assertEquals(35, activity.getOSVersion());
		assertEquals("1", activity.getAppVersion());
		// ispad follows the screen size: it is false at the default size and true once the xlarge
		// qualifier is applied.
		assertFalse(activity.ispad());
		RuntimeEnvironment.setQualifiers("xlarge");
		assertTrue(activity.ispad());

		ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
		// A mobile network with UMTS counts as 3G and not as wifi. The next case shows that LTE
		// does not count as 3G.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS, true, NetworkInfo.State.CONNECTED));
		assertTrue(activity.get3G());
		assertFalse(activity.getWIFI());
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
		assertFalse(activity.get3G());
		// A wifi connection, with no subtype, makes getWIFI true.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(activity.getWIFI());
	}

	@Test
	public void openUrlStartsAnInstalledAppOnly() {
		ComponentName game = new ComponentName("com.example.other", "com.example.other.Main");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(game);
		// A MAIN/LAUNCHER filter gives the package a launchable activity. Without one, openURL
		// would have nothing to start.
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(game, launcher);

		// A package that is not installed starts nothing and does not throw.
		activity.openURL("com.example.missing");
		idle();
		assertNull(shadowOf(activity).getNextStartedActivity());
		activity.openURL("com.example.other");
		idle();
		assertEquals(game, shadowOf(activity).getNextStartedActivity().getComponent());
	}

	@Test
	public void backKeyGoesThroughTheExitPage() {
		// The back key shows a toast and then exits with status 0.
		ExitTrap.expectExit(() -> activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("退出游戏", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pausePageOnceAfterBackground() {
		// MobclickAgent tracks the resumed activity: pause clears it and resume sets it again.
		assertSame(activity, MobclickAgent.getResumed());
		controller.pause();
		assertNull(MobclickAgent.getResumed());
		// While the process list still shows the app, a stop and return shows no pause-page toast.
		controller.stop().restart().start().resume();
		assertEquals(0, ShadowToast.shownToastCount());

		// With no running processes listed, the next stop counts as going to the background, so
		// the following return shows the pause-page toast.
		shadowOf(activity.getSystemService(ActivityManager.class)).setProcesses(Collections.emptyList());
		controller.pause().stop().restart().start().resume();
		assertEquals("退出暂停页", ShadowToast.getTextOfLatestToast());
		assertSame(activity, MobclickAgent.getResumed());
		// A pause and resume without a stop shows no second toast, so the count stays 1.
		controller.pause().resume();
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void signInPassesTheAccountAndShowsTheToolbar() {
		// Without an account, startLogin hands nothing to native code.
		activity.startLogin();
		idle();
		assertTrue(ShadowStarera.calls.isEmpty());

		// Once an account is signed in, the uid and session go to login91 in that order, and the
		// toolbar is shown.
		NdCommplatform.getInstance().signIn("10001", "s1");
		activity.startLogin();
		idle();
		assertEquals(Collections.singletonList("login91 10001 s1"), ShadowStarera.calls);
		assertTrue(ReflectionHelpers.<NdToolBar>getField(activity, "toolBar").isShown());
	}

	@Test
	public void accountSwitch() {
		// Switching with no account shows the cancel toast and makes no native call.
		activity.change();
		idle();
		assertEquals("取消账号切换", ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowStarera.calls.isEmpty());

		NdCommplatform.getInstance().signIn("10002", "s2");
		// Switching with an account shows the success toast, logs in once with the new uid and
		// session, and keeps the activity open.
		activity.change();
		idle();
		assertEquals("账号切换成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Collections.singletonList("login91 10002 s2"), ShadowStarera.calls);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void payRequestIsCheckedBeforeItGoes() {
		// A valid request shows no toast.
		activity.doSdkPay("diamond60", 6, 60);
		idle();
		assertEquals(0, ShadowToast.shownToastCount());
		// An empty product id and a zero price each fail the check, giving two error toasts.
		activity.doSdkPay("", 6, 60);
		activity.doSdkPay("diamond60", 0, 60);
		idle();
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("您输入参数有错，无法提交购买请求", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void isNumeric() {
		// Only the digits 0 to 9 are accepted. The empty string passes, and a minus sign fails.
		assertTrue(activity.isNumeric("0123"));
		assertTrue(activity.isNumeric(""));
		assertFalse(activity.isNumeric("12a"));
		assertFalse(activity.isNumeric("-1"));
	}
}
