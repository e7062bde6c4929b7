/*
 * Launches StartActivity through AppHarness, from the launcher intent or, when the link property
 * is set, from a view intent for that link. It can then invoke one public StartActivity method by
 * reflection and let the work that call queued finish. Last it reads Robolectric's shadows and
 * prints one section after another. Each section header prints even when its list is empty.
 */
package jp.valdefen.president;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: the launcher intent (or -Dlink=a deep link) on StartActivity under Robolectric, with the
 * stand-ins and the game-server stand-in; -Dcall=method[:arg] is one Unity-side call on StartActivity.
 * Prints what the app sent to Unity, showed and started.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {

	@Test
	public void start() throws Exception {
		String link = System.getProperty("link");
		// launch already settles, so the server calls made at startup have answered before
		// anything is printed.
		StartActivity activity = AppHarness.launch(link == null ? AppHarness.launcherIntent() : AppHarness.linkIntent(link)).get();
		String call = System.getProperty("call");
		if (call != null) {
			// A limit of 2 lets the argument keep its own colons: "open:a:b" gives method "open"
			// and argument "a:b".
			String[] parts = call.split(":", 2);
			if (parts.length == 1) {
				// getMethod finds only public methods; a missing name or wrong arity throws and
				// fails the run.
				StartActivity.class.getMethod(parts[0]).invoke(activity);
			} else {
				StartActivity.class.getMethod(parts[0], String.class).invoke(activity, parts[1]);
			}
			// Lets the server calls the invoked method queued, and what they post back to the UI
			// thread, finish before reading.
			AppHarness.settle();
		}

		System.out.println("== Sent to Unity");
		for (String message : AppHarness.unityMessages()) {
			System.out.println("  " + message);
		}
		System.out.println("== Dialogs");
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Only AlertDialogs are printed; any other shown dialog is skipped.
			if (dialog instanceof AlertDialog) {
				System.out.println("  " + shadowOf((AlertDialog) dialog).getTitle() + ": " + shadowOf((AlertDialog) dialog).getMessage());
			}
		}
		System.out.println("== Latest toast");
		// Checked first, because with no toast shown there is no latest text to print.
		if (ShadowToast.shownToastCount() > 0) {
			System.out.println("  " + ShadowToast.getTextOfLatestToast());
		}
		System.out.println("== Notifications");
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(notifications).getAllNotifications()) {
			System.out.println("  " + notification.extras.get(Notification.EXTRA_TITLE) + ": " + notification.extras.get(Notification.EXTRA_TEXT));
		}
		System.out.println("== Started");
		// getNextStartedActivity removes what it returns, so the loop drains the queue and stops
		// at null; the services loop below works the same way.
		for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
			System.out.println("  activity " + intent);
		}
		for (Intent intent; (intent = shadowOf(activity).getNextStartedService()) != null; ) {
			System.out.println("  service " + intent);
		}
	}
}
