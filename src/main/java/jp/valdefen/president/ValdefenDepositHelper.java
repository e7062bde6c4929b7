/*
 * Registers purchases with the game server in two steps. prepareDepositAsync and postDepositAsync
 * run on NetworkHelper's executor and deliver their results to a listener on the main thread.
 * Purchases not yet accepted are kept in private preferences as a JSON object that maps each
 * purchase's original JSON to its signature. addUndepositedPurchase records one before it is
 * posted, postDepositAsync removes it once the server settles it, and getUndepositedPurchase
 * rebuilds what is left so it can be posted again. The three methods that change or read that
 * object lock the instance, because the executor thread and the caller's thread both use it.
 */
package jp.valdefen.president;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;

import jp.valdefen.iab.Purchase;
import jp.valdefen.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

// Registers purchases with the game server.
public class ValdefenDepositHelper {

	private static final String TAG = "ValdefenDepositHelper";
	private static final String PREFS_NAME = "valdefen_deposit";
	private static final String KEY_UNDEPOSITED = "undeposited";

	// Deposit/post status codes.
	public static final int STATUS_ACCEPTED = 0;
	/**
	 * Together with STATUS_ACCEPTED, this counts as a successful deposit in isValidStatusCode.
	 */
	public static final int STATUS_ALREADY_REGISTERED = 1;
	/**
	 * The server knows this purchase as cancelled; it is removed from the undeposited store like
	 * an accepted one.
	 */
	public static final int STATUS_CANCELLED = 2;

	public interface PrepareDepositFinishedListener {
		void onPrepareDepositFinished(PrepareResult result);
	}

	public interface PostDepositFinishedListener {
		void onPostDepositFinished(PostDepositResult result);
	}

	public static class PrepareResult {
		private boolean success;
		private String itemId;
		private String payload;
		/**
		 * Stays the network message unless the server answers with a false status, which switches
		 * it to payment_prepare_refused.
		 */
		private int errorMessage = R.string.network_error_occurred;

		public boolean getSuccess() { return success; }
		public String getItemId() { return itemId; }
		public String getPayload() { return payload; }
		/**
		 * The title is the network error for every failure, refused ones included.
		 */
		public int getErrorTitle() { return R.string.network_error; }
		public int getErrorMessage() { return errorMessage; }
	}

	public static class PostDepositResult {
		private boolean success;
		/**
		 * -1 means no answer or no code, and it matches none of the status constants.
		 */
		private int statusCode = -1;
		private Purchase purchase;

		public boolean getSuccess() { return success; }
		public int getStatusCode() { return statusCode; }
		public boolean isValidStatusCode() { return statusCode == STATUS_ACCEPTED || statusCode == STATUS_ALREADY_REGISTERED; }
		public boolean isAlreadyCancelled() { return statusCode == STATUS_CANCELLED; }
		public String getPurchasedSku() { return purchase.getSku(); }
		public Purchase getPurchase() { return purchase; }
	}

	private final SharedPreferences prefs;
	/**
	 * Bound to the main looper, so listeners run on the UI thread whichever thread called.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ValdefenDepositHelper(Context context) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	// Asks the game server for the item to buy and a fresh developer payload.
	public void prepareDepositAsync(final String productId, final PrepareDepositFinishedListener listener) {
		NetworkHelper.EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final PrepareResult result = new PrepareResult();
				JSONObject json = NetworkHelper.post("Deposit", "prepare", NetworkHelper.params("product_id", productId));
				if (json != null) {
					// With no answer success stays false and itemId and payload stay null; a
					// missing field in an answer comes back from optString as an empty string.
					result.success = json.optBoolean("status");
					result.itemId = json.optString("item_id");
					result.payload = json.optString("payload");
					if (!result.success) {
						result.errorMessage = R.string.payment_prepare_refused;
					}
				}
				// Posted on every path, so the listener is called exactly once for each prepare.
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onPrepareDepositFinished(result);
					}
				});
			}
		});
	}

	// Registers a consumed purchase; it stays undeposited until the server accepts it or reports it cancelled.
	public void postDepositAsync(final Purchase purchase, final PostDepositFinishedListener listener) {
		NetworkHelper.EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final PostDepositResult result = new PostDepositResult();
				// Set before the request, so getPurchase and getPurchasedSku work even when the
				// server did not answer.
				result.purchase = purchase;
				JSONObject json = NetworkHelper.post("Deposit", "post",
						NetworkHelper.params("purchase_data", purchase.getOriginalJson(), "signature", purchase.getSignature()));
				if (json != null) {
					result.success = json.optBoolean("status");
					result.statusCode = json.optInt("code", -1);
				}
				// Removal needs a true status and a settled code: status true with code 1 is
				// removed, status true with code 5 is kept, and status false with code 0 is kept.
				if (result.success && (result.isValidStatusCode() || result.isAlreadyCancelled())) {
					removeUndepositedPurchase(purchase);
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onPostDepositFinished(result);
					}
				});
			}
		});
	}

	// Kept as purchase JSON -> signature.
	private JSONObject loadUndeposited() {
		try {
			// Unreadable stored text is treated as empty, so the next add overwrites what was
			// kept.
			return new JSONObject(prefs.getString(KEY_UNDEPOSITED, "{}"));
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	public synchronized void addUndepositedPurchase(Purchase purchase) {
		try {
			// Keyed by the original JSON, so adding the same purchase twice leaves one entry with
			// the latest signature.
			JSONObject undeposited = loadUndeposited().put(purchase.getOriginalJson(), purchase.getSignature());
			prefs.edit().putString(KEY_UNDEPOSITED, undeposited.toString()).commit();
		} catch (JSONException e) {
			Util.eLog(TAG, "addUndepositedPurchase: " + e);
		}
	}

	/**
	 * Runs on the executor thread while adds can come from the caller's thread; the instance lock
	 * keeps either rewrite from undoing the other.
	 */
	private synchronized void removeUndepositedPurchase(Purchase purchase) {
		JSONObject undeposited = loadUndeposited();
		undeposited.remove(purchase.getOriginalJson());
		prefs.edit().putString(KEY_UNDEPOSITED, undeposited.toString()).commit();
	}

	public synchronized ArrayList<Purchase> getUndepositedPurchase() {
		ArrayList<Purchase> purchases = new ArrayList<Purchase>();
		JSONObject undeposited = loadUndeposited();
		Iterator<String> keys = undeposited.keys();
		while (keys.hasNext()) {
			String json = keys.next();
			try {
				// Every rebuilt purchase gets the type "inapp", whatever it was bought as.
				purchases.add(new Purchase("inapp", json, undeposited.getString(json)));
			} catch (JSONException e) {
				// An entry that cannot be rebuilt is logged and skipped, but it stays in the
				// store.
				Util.eLog(TAG, "getUndepositedPurchase: " + e);
			}
		}
		return purchases;
	}
}
