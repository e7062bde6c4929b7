package jp.valdefen.president;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import jp.valdefen.config.Config;
import jp.valdefen.util.Util;

public class AppHelper {

	private static final String TAG = "AppHelper";

	// 1 while the BGM waits to be restored after a pause.
	public static int soundResume = 0;

	private static StartActivity activity;
	private static Config config;
	private static boolean shopMode = false;

	public static void init(Activity ac) {
		activity = (StartActivity) ac;
	}

	public static void setConfig(Config cf) {
		config = cf;
	}

	public static boolean getShopMode() {
		return shopMode;
	}

	// Called by the Unity side while its shop is open.
	public static void setShopMode(boolean mode) {
		shopMode = mode;
	}

	// Quit: the affiliate page first when asked for, the rest on its return.
	public static void PrepareKillProcess() {
		if (activity.isBootBrowserForAffiliate) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.affiliate_url)));
			activity.startActivityForResult(intent, StartActivity.AFFILIATE_BROWSER_REQUEST_CODE);
		} else {
			ProcessKillCommit();
		}
	}

	public static void ProcessKillCommit() {
		activity.finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public static void OnActivityResult(int requestCode, int resultCode, Intent data) {
		Util.dLog(TAG, "OnActivityResult request=" + requestCode + " result=" + resultCode);
	}

	// Tells Unity whether the Twitter share went through.
	public static void TwitterResponse(int resultCode) {
		UnityPlayer.UnitySendMessage("NativeReceiver", "TwitterResponse", String.valueOf(resultCode == Activity.RESULT_OK));
	}
}
