/*
 * Tests StartActivity's launch. The Unity player must be placed in UnityLayout, the notification
 * service started, and the activity must pass through its whole lifecycle to destroyed. Deep links
 * are checked for which keys and hosts may write values into the package-named preferences.
 */
package jp.valdefen.president;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import jp.valdefen.libs.NtcIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	@Test
	public void launcherStartsGameThroughWholeLifecycle() throws Exception {
		ActivityController<StartActivity> controller = AppHarness.launch(AppHarness.launcherIntent());
		StartActivity activity = controller.get();

		ViewGroup unityLayout = activity.findViewById(R.id.UnityLayout);
		// The Unity player must be the first child of UnityLayout.
		assertSame(activity.mUnityPlayer, unityLayout.getChildAt(0));
		Intent service = shadowOf(activity).getNextStartedService();
		assertEquals(NtcIntentService.class.getName(), service.getComponent().getClassName());

		controller.pause().stop().destroy();
		assertTrue(activity.isDestroyed());
	}

	@Test
	public void deepLinkSavesOnlyAllowedPlayerPrefsKey() throws Exception {
		// The link's k names the key and v the value; lt on the game's host is saved as "42".
		StartActivity activity = AppHarness.launch(AppHarness.linkIntent("coloplpresident://president.valdefen.jp/?k=lt&v=42")).get();
		assertEquals("42", prefs(activity).getString("lt", null));

		// gold is not an allowed key, so nothing is stored; a link to another host is ignored, so
		// lt keeps 42 rather than 1.
		activity = AppHarness.launch(AppHarness.linkIntent("coloplpresident://president.valdefen.jp/?k=gold&v=999")).get();
		assertEquals(null, prefs(activity).getString("gold", null));
		activity = AppHarness.launch(AppHarness.linkIntent("coloplpresident://evil.example/?k=lt&v=1")).get();
		assertEquals("42", prefs(activity).getString("lt", null));
	}

	/**
	 * Reads the preferences file named after the package, where the deep-link values are stored.
	 */
	private static android.content.SharedPreferences prefs(StartActivity activity) {
		assertNotNull(activity);
		return activity.getSharedPreferences(activity.getPackageName(), 0);
	}
}
