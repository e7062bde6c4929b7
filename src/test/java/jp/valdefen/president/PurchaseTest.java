package jp.valdefen.president;

import static jp.valdefen.president.AppHarness.latestDialog;
import static jp.valdefen.president.AppHarness.messageOf;
import static jp.valdefen.president.AppHarness.settle;
import static jp.valdefen.president.AppHarness.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

import jp.valdefen.iab.IabHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

	private static final String VOTE100 = "jp.valdefen.president.vote100";
	private static final String VOTE500 = "jp.valdefen.president.vote500";

	/**
	 * Starts a purchase, checks that the terms dialog names the product, accepts it, and settles
	 * so the billing and server steps reach their final dialog.
	 */
	private static void startAndContinue(String productId, String productName) throws Exception {
		InAppBillingHelper.StartPurchase(productId, productName);
		AlertDialog terms = latestDialog();
		assertTrue(messageOf(terms).contains(productName));
		terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	@Test
	public void paidPurchaseIsConsumedAndRegistered() throws Exception {
		StartActivity activity = AppHarness.start();
		IabHelper.allowNextPurchase();
		startAndContinue(VOTE100, "投票券100枚");

		assertEquals(activity.getString(R.string.notification_purchase_item, "投票券100枚"), ShadowToast.getTextOfLatestToast());
		assertEquals(activity.getString(R.string.notification_purchase_item, "投票券100枚"), messageOf(latestDialog()));
		assertTrue(unityMessages().contains("NativeReceiver.buyItem(" + VOTE100 + ")"));
		// An empty undeposited list means the purchase reached the server and nothing is left to
		// restore.
		assertTrue(new ValdefenDepositHelper(activity).getUndepositedPurchase().isEmpty());
	}

	@Test
	public void unpaidPurchaseFailsAndFreesBilling() throws Exception {
		StartActivity activity = AppHarness.start();
		startAndContinue(VOTE100, "投票券100枚");

		assertEquals(activity.getString(R.string.network_purchase_error), messageOf(latestDialog()));
		// A failed purchase still sends buyItem, with an empty argument.
		assertTrue(unityMessages().contains("NativeReceiver.buyItem()"));
		// The terms dialog appears again at once, so the failed attempt must have freed billing
		// for a new purchase.
		InAppBillingHelper.StartPurchase(VOTE100, "投票券100枚");
		assertTrue(messageOf(latestDialog()).contains("投票券100枚"));
	}

	@Test
	public void refusedPrepareShowsItsError() throws Exception {
		StartActivity activity = AppHarness.start();
		IabHelper.allowNextPurchase();
		// An id the server refuses to prepare gets payment_prepare_refused even though billing was
		// allowed.
		startAndContinue("jp.valdefen.president.unknown", "謎の品");

		assertEquals(activity.getString(R.string.payment_prepare_refused), messageOf(latestDialog()));
		assertTrue(unityMessages().contains("NativeReceiver.buyItem()"));
	}

	/**
	 * Lets the gate task wait on the executor without a checked exception; on interrupt it
	 * restores the flag and stops waiting.
	 */
	private static void awaitQuietly(CountDownLatch latch) {
		try {
			latch.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Test
	public void purchaseLeftUndepositedIsRestoredOnNextStart() throws Exception {
		StartActivity activity = AppHarness.start();
		IabHelper.allowNextPurchase();
		// Server calls wait until the test lets them through.
		final CountDownLatch gate = new CountDownLatch(1);
		// Blocks the executor so the prepare request queued by the click waits until the gate
		// opens.
		NetworkHelper.EXECUTOR.execute(new Runnable() { public void run() { awaitQuietly(gate); } });
		InAppBillingHelper.StartPurchase(VOTE500, "投票券500枚");
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		gate.countDown();
		// Waiting on an empty task submitted after the prepare request relies on the executor
		// running tasks in order, so the prepare has finished when get returns.
		NetworkHelper.EXECUTOR.submit(new Runnable() { public void run() {} }).get();
		// Prepared; the server is down from here on, so posting fails up to the retry limit.
		System.setProperty(NetworkHelper.SERVER_PROPERTY, "http://127.0.0.1:1/");
		settle();
		assertEquals(activity.getString(R.string.network_error_occurred), messageOf(latestDialog()));
		// Posting failed, so exactly one purchase stays undeposited for the next start.
		assertEquals(1, new ValdefenDepositHelper(activity).getUndepositedPurchase().size());

		activity = AppHarness.start();
		// On a new start, restoreInventory(true) finds the kept purchase and asks, by product
		// name, to recover it; accepting posts it and empties the list.
		activity.restoreInventory(true);
		settle();
		AlertDialog restore = latestDialog();
		assertEquals(activity.getString(R.string.dialog_message_terms_recovery, "投票券500枚"), messageOf(restore));
		restore.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(activity.getString(R.string.notification_purchase_item, "投票券500枚"), messageOf(latestDialog()));
		assertTrue(new ValdefenDepositHelper(activity).getUndepositedPurchase().isEmpty());

		// A second restore with nothing left shows payment_no_purchased_item_message.
		activity.restoreInventory(true);
		settle();
		assertEquals(activity.getString(R.string.payment_no_purchased_item_message), messageOf(latestDialog()));
	}
}
