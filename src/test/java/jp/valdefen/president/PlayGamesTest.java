package jp.valdefen.president;

import static jp.valdefen.president.AppHarness.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.example.games.basegameutils.GameHelper;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {

	/**
	 * Reads the flag from the preferences named after the package; null means it was never
	 * written.
	 */
	private static String signInFlag(StartActivity activity) {
		return activity.getSharedPreferences(activity.getPackageName(), 0).getString("have_ever_signin", null);
	}

	@Test
	public void signInIsRememberedUntilASignInFails() throws Exception {
		StartActivity activity = AppHarness.start();
		assertFalse(activity.isConnected());
		activity.signin();
		assertTrue(unityMessages().contains("NativeReceiver.onGameServiceSignIn({\"succeeded\":true})"));
		assertTrue(activity.isConnected());

		activity = AppHarness.start();
		assertTrue(activity.isConnected());
		activity.onActivityResult(GameHelper.RC_RESOLVE, Activity.RESULT_CANCELED, null);
		assertTrue(unityMessages().contains("NativeReceiver.onGameServiceSignIn({\"succeeded\":false})"));
		assertEquals("false", signInFlag(activity));
		assertFalse(activity.isConnected());
	}

	@Test
	public void achievementsUnlockAndSync() throws Exception {
		StartActivity activity = AppHarness.start();
		activity.signin();
		activity.unlockAchievement("first_vote");
		assertTrue(unityMessages().contains("NativeReceiver.onAchievementUpdated({\"achievementId\":\"first_vote\",\"statusCode\":0})"));

		// Sync reports only ids not yet unlocked: with first_vote unlocked, [first_vote,
		// landslide] yields [landslide], the same call again yields an empty array, and an empty
		// list yields an empty JSON object, not an empty array.
		activity.syncUnlockedAchievements(Arrays.asList("first_vote", "landslide"));
		assertTrue(unityMessages().contains("NativeReceiver.onAchievementSyncUnlocked({\"achievementIds\":[\"landslide\"]})"));
		activity.syncUnlockedAchievements(Arrays.asList("first_vote", "landslide"));
		assertTrue(unityMessages().contains("NativeReceiver.onAchievementSyncUnlocked({\"achievementIds\":[]})"));
		activity.syncUnlockedAchievements(Collections.<String>emptyList());
		assertTrue(unityMessages().contains("NativeReceiver.onAchievementSyncUnlocked({})"));

		activity.showAchievementsList();
		ShadowActivity.IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
		// The achievements screen is started with request code 1000; a RESULT_RECONNECT_REQUIRED
		// result for it sets the sign-in flag to "false".
		assertEquals(1000, shown.requestCode);
		activity.onActivityResult(1000, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
		assertEquals("false", signInFlag(activity));
	}

	@Test
	public void unlockWhileSignedOutReportsFailure() throws Exception {
		StartActivity activity = AppHarness.start();
		activity.unlockAchievement("first_vote");
		assertTrue(unityMessages().contains("NativeReceiver.onAchievementUpdated({\"achievementId\":\"first_vote\",\"statusCode\":4})"));
		activity.syncUnlockedAchievements(Arrays.asList("first_vote"));
		assertTrue(unityMessages().contains("NativeReceiver.onAchievementSyncUnlocked({})"));
	}
}
