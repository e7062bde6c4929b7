package jp.valdefen.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import jp.valdefen.president.AppConsts;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play in-app billing (the store cannot be reached here). It answers unpaid:
 * a purchase flow fails as not paid unless a test's own call to allowNextPurchase() lets the next
 * one through. A purchase is owned until it is consumed. The store lists the products the app ships.
 */
public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	private static final String TAG = "IabHelper";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	// This device's store account: purchases owned and not consumed, by order id.
	private static final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();
	private static boolean nextPurchaseAllowed = false;

	private final Context context;
	private boolean setupDone = false;
	private boolean debugLogging = false;

	public IabHelper(Context context, String base64PublicKey) {
		this.context = context.getApplicationContext();
	}

	/** For tests only: the next purchase flow goes through as paid. */
	public static synchronized void allowNextPurchase() {
		nextPurchaseAllowed = true;
	}

	public void enableDebugLogging(boolean enable) {
		debugLogging = enable;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		setupDone = true;
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void dispose() {
		setupDone = false;
	}

	public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String developerPayload) {
		IabResult result;
		Purchase purchase = null;
		synchronized (IabHelper.class) {
			if (!setupDone) {
				result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Billing is not set up.");
			} else if (!nextPurchaseAllowed) {
				result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Not paid.");
			} else {
				nextPurchaseAllowed = false;
				try {
					purchase = newPurchase(itemType, sku, developerPayload);
					owned.put(purchase.getOrderId(), purchase);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success.");
				} catch (JSONException e) {
					result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, e.toString());
				}
			}
		}
		if (debugLogging) {
			Log.d(TAG, "launchPurchaseFlow " + sku + ": " + result);
		}
		listener.onIabPurchaseFinished(result, purchase);
	}

	private Purchase newPurchase(String itemType, String sku, String developerPayload) throws JSONException {
		String json = new JSONObject()
				.put("orderId", "GPA." + UUID.randomUUID())
				.put("packageName", context.getPackageName())
				.put("productId", sku)
				.put("purchaseTime", System.currentTimeMillis())
				.put("developerPayload", developerPayload)
				.put("purchaseToken", UUID.randomUUID().toString())
				.toString();
		// Not a real store signature: the stand-in signs nothing.
		return new Purchase(itemType, json, Integer.toHexString(json.hashCode()));
	}

	// The stand-in shows no purchase screen, so no activity result is its own.
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		if (!setupDone) {
			listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Billing is not set up."), null);
			return;
		}
		ArrayList<Purchase> purchases;
		synchronized (IabHelper.class) {
			purchases = new ArrayList<Purchase>(owned.values());
		}
		Map<String, SkuDetails> details = new HashMap<String, SkuDetails>();
		for (Purchase purchase : purchases) {
			details.put(purchase.getSku(), new SkuDetails(AppConsts.getProductNameById(purchase.getSku(), context)));
		}
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refreshed."), new Inventory(purchases, details));
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		boolean consumed;
		synchronized (IabHelper.class) {
			consumed = owned.remove(purchase.getOrderId()) != null;
		}
		listener.onConsumeFinished(purchase, consumed
				? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume.")
				: new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned."));
	}
}
