package jp.valdefen.president;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import stubs.gameserver.GameServer;

/** Starts the game as the launcher does, against the game-server stand-in, and reads what it sent. */
public final class AppHarness {

	/**
	 * Created once and shared by every test in the JVM, so its recorded state builds up across
	 * tests.
	 */
	private static GameServer server;

	public static synchronized GameServer server() throws Exception {
		if (server == null) {
			server = new GameServer(0);
		}
		// Set on every call, not only at creation, so NetworkHelper points at this server even if
		// the property changed since.
		System.setProperty(NetworkHelper.SERVER_PROPERTY, server.getUrl());
		return server;
	}

	public static Intent launcherIntent() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), StartActivity.class);
	}

	public static Intent linkIntent(String link) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(RuntimeEnvironment.getApplication(), StartActivity.class);
	}

	public static ActivityController<StartActivity> launch(Intent intent) throws Exception {
		server();
		// setup carries the activity through create, start and resume; settle then lets the
		// startup server calls answer.
		ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class, intent).setup();
		settle();
		return controller;
	}

	public static StartActivity start() throws Exception {
		return launch(launcherIntent()).get();
	}

	// Lets the background server calls and what they post to the UI thread finish.
	public static void settle() throws Exception {
		// Each round waits for an empty task on the single-thread executor, which finishes only
		// after every task queued before it. It then idles the main looper so the handler posts
		// run. Eight rounds allow callbacks that queue further server calls.
		for (int i = 0; i < 8; i++) {
			NetworkHelper.EXECUTOR.submit(new Runnable() { public void run() {} }).get();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	public static void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		// Registers the package with Robolectric's package manager so later queries see it
		// installed.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	// The first view of that type in the tree.
	public static <T extends View> T find(View view, Class<T> type) {
		// Depth first, checking the view itself before its children; null when nothing in the tree
		// matches.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static List<String> unityMessages() {
		List<String> messages = new ArrayList<String>();
		// Unity messages are read back from log lines under UnityPlayer.TAG, in the order they
		// were logged.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
			messages.add(item.msg);
		}
		return messages;
	}

	public static AlertDialog latestDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	public static String messageOf(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}
}
