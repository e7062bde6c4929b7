package jp.valdefen.president;

import android.content.Context;
import android.content.res.Resources;

public class AppConsts {

	public static Context appContext;
	public static String versionName;

	// The product's name from the product list the app ships; null for an unknown id.
	public static String getProductNameById(String sku, Context context) {
		Resources resources = context.getResources();
		String[] ids = resources.getStringArray(R.array.product_ids);
		String[] names = resources.getStringArray(R.array.product_names);
		for (int i = 0; i < ids.length; i++) {
			if (ids[i].equals(sku)) {
				return names[i];
			}
		}
		return null;
	}

	public static String getAppLicenseKey() {
		return appContext.getString(R.string.app_license_key);
	}
}
