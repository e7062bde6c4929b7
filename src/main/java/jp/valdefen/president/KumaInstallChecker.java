/*
 * Detects, launches or opens the store page for a separate app with package jp.valdefen.ktbnews,
 * using a Context that Init stores once. Each method returns false or does nothing until Init has
 * run.
 */
package jp.valdefen.president;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.util.List;

public class KumaInstallChecker
{
	
	private static Context context;
	private static final String ktbPackageName = "jp.valdefen.ktbnews";
	private static final String ktbActivityName = "jp.valdefen.ktbnews.KtbNewsTabActivity";

	public static void Init(Context context)
	{
		KumaInstallChecker.context = context;
	}
	
	public static boolean checkInstallKumaHome()
	{
		if (context == null ) return false;
		
        PackageManager pm = context.getPackageManager();
        // Scans the installed applications and stops at the first one whose package name matches.
        List<ApplicationInfo> appList = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        // インストールアプリが見つかるまでループ
        boolean isInstall = false;
        for (ApplicationInfo appInfo : appList) {
        	// システムアプリでない場合
        	if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 1) {
        		// 指定したアプリがインストールされているかどうか
        		if (ktbPackageName.equals(appInfo.packageName)) {
        			isInstall = true;
        			break;
        		}
        	}
        }
        // Logged at error level whatever the result.
        Log.e("KumaInstallChecker", "Has KtBHome App = " + isInstall);
        return isInstall;
	}

	public static void launchKumaHomeApp()
	{
		if (context == null) return;
		
        Intent intent = new Intent();
        // An explicit component, so launching needs that exact activity class to exist in the
        // other app.
        intent.setClassName(ktbPackageName, ktbActivityName);
        context.startActivity(intent);
	}

	public static void launchKumaHomeMarket()
	{
		if (context == null) return;
		
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ktbPackageName));
        context.startActivity(browserIntent);	
	}
}
