package jp.valdefen.iab;

/** Billing stand-in: a product as the store lists it. */
public class SkuDetails {

	private final String title;

	public SkuDetails(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
}
