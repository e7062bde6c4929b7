package jp.valdefen.config;

import android.content.Context;
import android.preference.PreferenceManager;

public class Config {

	public static final String KEY_SCREEN_LOCK_MODE = "screen_lock_mode";

	private final Context context;

	public Config(Context context) {
		this.context = context;
	}

	// On: the screen may turn off while playing (no wake lock is held).
	public boolean getScreenLockMode() {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_SCREEN_LOCK_MODE, false);
	}
}
