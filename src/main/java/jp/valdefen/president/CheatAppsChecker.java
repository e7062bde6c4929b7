/*
 * Reads a package list from resources and walks installed applications in the package manager's
 * order. It sends Unity's NativeReceiver one onCheatAppInstalled message, naming the first match,
 * and sends nothing when none match.
 */
package jp.valdefen.president;

import android.app.Activity;
import android.content.pm.ApplicationInfo;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.List;

public class CheatAppsChecker {

	// Tells Unity the first listed cheat tool that is installed.
	public static void init(Activity activity) {
		List<String> cheatApps = Arrays.asList(activity.getResources().getStringArray(R.array.cheat_app_packages));
		for (ApplicationInfo appInfo : activity.getPackageManager().getInstalledApplications(0)) {
			if (cheatApps.contains(appInfo.packageName)) {
				UnityPlayer.UnitySendMessage("NativeReceiver", "onCheatAppInstalled", appInfo.packageName);
				return;
			}
		}
	}
}
