/*
 * Tests the invite-code flow of KumaApiHelper and the outside-app links of KumaInstallChecker
 * against the local server AppHarness provides. asFriend calls the same server as a second user,
 * so a code can be created and used without a second device. submitCode drives the input dialog
 * and returns whichever dialog follows it. The server address is read from a system property, and
 * the tests call KumaApiHelper.init after each change to it.
 */
package jp.valdefen.president;

import static jp.valdefen.president.AppHarness.latestDialog;
import static jp.valdefen.president.AppHarness.messageOf;
import static jp.valdefen.president.AppHarness.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.util.UUID;
import java.util.concurrent.Semaphore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KumaApiHelperTest {

	// Another player, on another device.
	private static JSONObject asFriend(String friend, String method, String rewardKey) throws Exception {
		// Builds the same Invite request the app sends, but with the friend's user_key, and parses
		// the server's JSON reply; with create the reply carries the friend's own reward_key, with
		// input a status flag.
		return new JSONObject(KumaApiHelper.RequestBase("Invite", method,
				NetworkHelper.params("app_id", KumaApiHelper.APP_ID, "user_key", friend, "reward_key", rewardKey)));
	}

	/**
	 * Opens the input dialog, types the code and presses OK while the network executor is blocked,
	 * so it can assert that no new dialog appears before the request finishes; after release,
	 * settle lets the reply reach the UI. If no request is sent, the input dialog itself is
	 * returned.
	 */
	private static AlertDialog submitCode(String code) throws Exception {
		KumaApiHelper.StartInviteInput();
		AlertDialog input = latestDialog();
		((EditText) shadowOf(input).getView()).setText(code);
		// The request runs off the UI thread: held here, nothing answers on the UI thread yet.
		Semaphore gate = new Semaphore(0);
		// Queues a task that blocks until released; the test relies on the request queued after it
		// waiting behind it.
		NetworkHelper.EXECUTOR.execute(gate::acquireUninterruptibly);
		try {
			input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertSame(input, latestDialog());
		} finally {
			// Released in finally so a failed assertion does not leave the executor blocked for
			// later code.
			gate.release();
		}
		AppHarness.settle();
		return latestDialog();
	}

	@Test
	public void inviteCodeIsCreatedOnceAndSharedByMail() throws Exception {
		StartActivity activity = AppHarness.start();
		// A server that answers with an error gives no code and keeps none.
		System.setProperty(NetworkHelper.SERVER_PROPERTY, AppHarness.server().getUrl() + "down/");
		KumaApiHelper.init(activity);
		// A failed create returns null and keeps nothing, which the later successful create
		// confirms.
		assertEquals(null, KumaApiHelper.RequestInviteCreate());
		// Called for its effect only: the next init must reach the working server again, which the
		// non-null code below confirms.
		AppHarness.server();
		KumaApiHelper.init(activity);
		String code = KumaApiHelper.RequestInviteCreate();
		assertNotNull(code);
		// Creating a code opens a dialog; its positive button starts a chooser that wraps the mail
		// intent, whose subject and body are checked.
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(activity.getString(R.string.invite_mail_title), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(code));

		// Points at a port with no server, so the code returned here can only come from what was
		// kept after the first successful create; the code is created once.
		System.setProperty(NetworkHelper.SERVER_PROPERTY, "http://127.0.0.1:1/");
		KumaApiHelper.init(activity);
		assertEquals(code, KumaApiHelper.RequestInviteCreate());
	}

	@Test
	public void friendsCodeIsAcceptedOnce() throws Exception {
		StartActivity activity = AppHarness.start();
		// The friend creates a code of their own, and the reward_key in the reply is the code this
		// player then submits.
		String friendCode = asFriend("friend-" + UUID.randomUUID(), "create", "").getString("reward_key");

		assertEquals(activity.getString(R.string.invite_input_error), messageOf(submitCode("NOSUCHCODE")));
		// An empty field sends nothing: no dialog follows the input dialog.
		assertEquals(activity.getString(R.string.invite_input_description), messageOf(submitCode("")));
		// The same code is accepted once and tells Unity; submitting it again gives the
		// already-used error.
		assertEquals(activity.getString(R.string.invite_complete), messageOf(submitCode(friendCode)));
		assertTrue(unityMessages().contains("Menu_Friend.InvitationSucceed(OK)"));
		assertEquals(activity.getString(R.string.invite_input_error_already), messageOf(submitCode(friendCode)));
	}

	@Test
	public void ownerIsToldOnceWhenAFriendUsedTheCode() throws Exception {
		AppHarness.start();
		String code = KumaApiHelper.RequestInviteCreate();
		// Before any friend uses the code, the owner check must send nothing to Unity.
		KumaApiHelper.CheckInviteOwnerStatus();
		assertFalse(unityMessages().toString().contains("InvitationOwnerSucceed"));

		assertTrue(asFriend("friend-" + UUID.randomUUID(), "input", code).getBoolean("status"));
		// Checked twice after one use: exactly one InvitationOwnerSucceed(1) may be sent, so the
		// second check must not repeat it.
		KumaApiHelper.CheckInviteOwnerStatus();
		KumaApiHelper.CheckInviteOwnerStatus();
		assertEquals(1, java.util.Collections.frequency(unityMessages(), "Menu_Friend.InvitationOwnerSucceed(1)"));
	}

	@Test
	public void outsideAppsAreCheckedAndOpened() throws Exception {
		StartActivity activity = AppHarness.start();
		assertFalse(KumaInstallChecker.checkInstallKumaHome());
		AppHarness.install("jp.valdefen.ktbnews");
		assertTrue(KumaInstallChecker.checkInstallKumaHome());

		KumaInstallChecker.launchKumaHomeApp();
		assertEquals("jp.valdefen.ktbnews.KtbNewsTabActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		KumaInstallChecker.launchKumaHomeMarket();
		assertEquals("market://details?id=jp.valdefen.ktbnews", shadowOf(activity).getNextStartedActivity().getDataString());
		KumaApiHelper.GoGooglePlayMyself();
		assertEquals("market://details?id=jp.valdefen.president", shadowOf(activity).getNextStartedActivity().getDataString());
		KumaApiHelper.OpenURL("http://president.valdefen.jp/news");
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://president.valdefen.jp/news", opened.getDataString());
	}
}
