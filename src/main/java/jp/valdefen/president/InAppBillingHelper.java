package jp.valdefen.president;

import android.app.Activity;

import jp.valdefen.iab.IabHelper;

public class InAppBillingHelper {

	// The product being bought, as the Unity side named it.
	public static String productName;
	private static String productId;
	private static StartActivity activity;

	public static void init(IabHelper helper, Activity ac) {
		activity = (StartActivity) ac;
	}

	public static String getProductId() {
		return productId;
	}

	// Called by the Unity side: records the product and starts its purchase.
	public static void StartPurchase(final String id, final String name) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				productId = id;
				productName = name;
				activity.inappbillingStart(id);
			}
		});
	}
}
