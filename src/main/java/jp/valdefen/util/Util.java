/*
 * Thin wrappers that send debug and error lines to Android's Log.
 */
package jp.valdefen.util;

import android.util.Log;

public class Util {

	public static void dLog(String tag, String message) {
		Log.d(tag, message);
	}

	public static void eLog(String tag, String message) {
		Log.e(tag, message);
	}
}
