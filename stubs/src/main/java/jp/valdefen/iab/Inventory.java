package jp.valdefen.iab;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Billing stand-in: the purchases owned and their products' details. */
public class Inventory {

	private final List<Purchase> purchases;
	private final Map<String, SkuDetails> skuDetails;

	public Inventory(List<Purchase> purchases, Map<String, SkuDetails> skuDetails) {
		this.purchases = purchases;
		this.skuDetails = skuDetails;
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(purchases);
	}

	public SkuDetails getSkuDetails(String sku) {
		return skuDetails.get(sku);
	}
}
