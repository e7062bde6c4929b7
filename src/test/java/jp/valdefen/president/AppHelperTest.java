/*
 * Robolectric tests that drive StartActivity through pause and resume, the options menu, the
 * progress views, an installed cheat tool and activity results. Each test starts its activity
 * through AppHarness and checks the outcome from several sources: the Unity messages AppHarness
 * records, the GameServer's analytics events, the wake lock and Robolectric shadow state. Unity
 * messages are compared as exact strings, so a change to a message's text in the app must be
 * matched here.
 */
package jp.valdefen.president;

import static jp.valdefen.president.AppHarness.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;

import jp.valdefen.config.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;

import stubs.gameserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class AppHelperTest {

	/**
	 * Counted rather than just looked up, because the test must show the restore is sent once and
	 * not repeated.
	 */
	private static final String RESTORE_BGM = "SoundManager.RestoreBgmFromNative()";

	@Test
	public void pauseAndResumeHandleSoundWakeLockAndAnalytics() throws Exception {
		GameServer server = AppHarness.server();
		// Takes the event count before launch so the check after pause measures only what this run
		// added: one event, at index sent, whose text contains launch.
		int sent = server.analyticsEvents.size();
		ActivityController<StartActivity> controller = AppHarness.launch(AppHarness.launcherIntent());
		StartActivity activity = controller.get();
		// The latest wake lock is taken to be the one the launched activity acquired; it must be
		// held while resumed and released on pause.
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(wakeLock.isHeld());

		controller.pause();
		AppHarness.settle();
		assertTrue(unityMessages().contains("SoundManager.PauseBgmFromNative(false)"));
		assertFalse(wakeLock.isHeld());
		assertEquals(sent + 1, server.analyticsEvents.size());
		assertTrue(server.analyticsEvents.get(sent).contains("launch"));

		// With screen-lock mode on and the keyguard reporting restricted input, resume must not
		// retake the wake lock, and the BGM restore must wait for ACTION_USER_PRESENT.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(Config.KEY_SCREEN_LOCK_MODE, true).commit();
		shadowOf((KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		controller.resume();
		assertFalse(wakeLock.isHeld());
		// Sends the unlock broadcast twice, idling the main looper each time so the receiver runs;
		// exactly one RestoreBgmFromNative must result, so a second unlock must not restore again.
		for (int i = 0; i < 2; i++) {
			activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, Collections.frequency(unityMessages(), RESTORE_BGM));

		// With screen lock off and the keyguard open, a pause and resume retake the wake lock at
		// once, and a later unlock broadcast adds no restore, so the count stays 1.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(Config.KEY_SCREEN_LOCK_MODE, false).commit();
		shadowOf((KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(false);
		controller.pause().resume();
		assertTrue(wakeLock.isHeld());
		activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, Collections.frequency(unityMessages(), RESTORE_BGM));
	}

	@Test
	public void menuTitleFollowsShopModeAndQuitEndsTheGame() throws Exception {
		StartActivity activity = AppHarness.start();
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// Shop mode is set after onCreateOptionsMenu and before onPrepareOptionsMenu, so the title
		// is expected to be chosen in prepare.
		AppHelper.setShopMode(true);
		activity.onPrepareOptionsMenu(menu);
		assertEquals(activity.getString(R.string.menu_purchased_history), menu.getItem(0).getTitle());
		// In shop mode the item is the purchase history, so selecting it must not finish the
		// activity.
		activity.onOptionsItemSelected(menu.getItem(0));
		assertFalse(activity.isFinishing());

		AppHelper.setShopMode(false);
		activity.onPrepareOptionsMenu(menu);
		assertEquals(activity.getString(R.string.menu_quit_app), menu.getItem(0).getTitle());
		// With the affiliate flag set, quitting first opens the affiliate URL for a result under
		// AFFILIATE_BROWSER_REQUEST_CODE; the activity finishes and the process is killed only
		// when that result arrives, here RESULT_CANCELED.
		activity.isBootBrowserForAffiliate = true;
		activity.onOptionsItemSelected(menu.getItem(0));
		ShadowActivity.IntentForResult browser = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(StartActivity.AFFILIATE_BROWSER_REQUEST_CODE, browser.requestCode);
		assertEquals(activity.getString(R.string.affiliate_url), browser.intent.getDataString());
		assertFalse(activity.isFinishing());
		activity.onActivityResult(StartActivity.AFFILIATE_BROWSER_REQUEST_CODE, Activity.RESULT_CANCELED, null);
		assertTrue(activity.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

		// A newly started activity, on which the test has not set the affiliate flag, finishes as
		// soon as the item is selected, with no browser step.
		activity = AppHarness.start();
		activity.onCreateOptionsMenu(menu = new RoboMenu(activity));
		activity.onOptionsItemSelected(menu.getItem(0));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void progressBarAndSplashAreShownAndRemoved() throws Exception {
		StartActivity activity = AppHarness.start();
		// Visibility changes are checked only after idling the main looper; true shows both the
		// text and the bar, false hides both as GONE rather than INVISIBLE.
		activity.setProgressBar(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.textView1).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar1).getVisibility());
		activity.setProgressBar(false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, activity.findViewById(R.id.textView1).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.progressBar1).getVisibility());

		// Checked with no idle, so RemoveSplashView is expected to empty splash_layout at once.
		activity.RemoveSplashView();
		assertEquals(0, ((ViewGroup) activity.findViewById(R.id.splash_layout)).getChildCount());
	}

	@Test
	public void cheatToolsAndTwitterResultAreToldToUnity() throws Exception {
		StartActivity activity = AppHarness.start();
		// The whole message list is searched as one string, so no onCheatAppInstalled message with
		// any argument may exist before the package is installed.
		assertFalse(unityMessages().toString().contains("onCheatAppInstalled"));
		AppHarness.install("org.sbtools.gamehack");
		// A second activity is started after installing because the message is expected during
		// start; it names the package found.
		AppHarness.start();
		assertTrue(unityMessages().contains("NativeReceiver.onCheatAppInstalled(org.sbtools.gamehack)"));

		// Both result codes for request 200200200 are reported: RESULT_OK as TwitterResponse(true)
		// and RESULT_CANCELED as TwitterResponse(false).
		activity.onActivityResult(200200200, Activity.RESULT_OK, null);
		activity.onActivityResult(200200200, Activity.RESULT_CANCELED, null);
		assertTrue(unityMessages().contains("NativeReceiver.TwitterResponse(true)"));
		assertTrue(unityMessages().contains("NativeReceiver.TwitterResponse(false)"));
	}
}
