/*
 * Starts the game against GameServer through AppHarness and runs the notice service it started by
 * hand. It expects two scheduled alarms, all aimed at NotificationAlarmReceiver, and fires the one
 * whose subject is the bonus notice. The first two tests take that notification's tap intent and
 * check that it opens the game, or reaches the running game, cancels the notification and saves
 * "bonus" under lt. The last test checks that a second start posts no new push registration.
 */
package jp.valdefen.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import jp.valdefen.president.AppHarness;
import jp.valdefen.president.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.gameserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

	// Starts the game, runs the notice service it started and fires the login-bonus alarm; the tap intent.
	private static Intent postBonusNotification() throws Exception {
		StartActivity activity = AppHarness.start();
		// The first service the game started is taken as the notice service's intent.
		Intent started = shadowOf(activity).getNextStartedService();
		// onHandleIntent is called on the test thread, so the notices are fetched and the alarms
		// set before they are read.
		Robolectric.buildService(NtcIntentService.class, started).create().get().onHandleIntent(started);

		List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
		// The server's notice list yields two alarms, one per notice.
		assertEquals(2, alarms.size());
		Intent bonus = null;
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
			// Reads the broadcast intent held inside each alarm's PendingIntent.
			Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
			assertEquals(NotificationAlarmReceiver.class.getName(), broadcast.getComponent().getClassName());
			if ("ログインボーナス".equals(broadcast.getStringExtra("SUBJECT"))) {
				bonus = broadcast;
			}
		}
		NotificationAlarmReceiver receiver = new NotificationAlarmReceiver();
		// A copy without the URL extra must post nothing, as the next assertion checks.
		Intent withoutUrl = new Intent(bonus);
		withoutUrl.removeExtra("URL");
		receiver.onReceive(activity, withoutUrl);
		assertEquals(0, notifications().size());
		receiver.onReceive(activity, bonus);

		Notification notification = notifications().get(0);
		assertEquals("ログインボーナス", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("今日のボーナスを受け取ろう！", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Returns the intent inside the notification's contentIntent, which is what a tap would
		// send.
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	private static List<Notification> notifications() {
		Context context = org.robolectric.RuntimeEnvironment.getApplication();
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private static String savedLt(StartActivity activity) {
		// Preferences named after the package; "lt" holds the value the tap link carried.
		return activity.getSharedPreferences(activity.getPackageName(), 0).getString("lt", null);
	}

	@Test
	public void noticeAlarmPostsNotificationWhoseTapOpensTheGame() throws Exception {
		Intent tap = postBonusNotification();
		// The link carries k=lt and v=bonus, followed by an rt value.
		assertTrue(tap.getDataString().startsWith("coloplpresident://president.valdefen.jp/?k=lt&v=bonus&rt="));

		StartActivity activity = AppHarness.launch(tap).get();
		assertEquals(0, notifications().size());
		assertEquals("bonus", savedLt(activity));
	}

	@Test
	public void tapWhileRunningCancelsTheNotification() throws Exception {
		Intent tap = postBonusNotification();
		ActivityController<StartActivity> running = AppHarness.launch(AppHarness.launcherIntent());
		// A tap on a running game arrives through newIntent, followed by a pause and resume.
		running.newIntent(tap).pause().resume();
		assertEquals(0, notifications().size());
		assertEquals("bonus", savedLt(running.get()));
	}

	@Test
	public void pushRegistrationIsPostedOnce() throws Exception {
		GameServer server = AppHarness.server();
		// Counted relative to before, because the server lives as long as the JVM and earlier
		// tests may already have registered.
		int before = server.pushRegistrations.size();
		AppHarness.start();
		assertEquals(before + 1, server.pushRegistrations.size());
		AppHarness.start();
		// The second start finds the same id already stored, so RegistrarHelper posts nothing.
		assertEquals(before + 1, server.pushRegistrations.size());
	}
}
