/*
 * Creates one Config over the application at process start and hands it out through getConfig.
 */
package jp.valdefen.president;

import android.app.Application;

import jp.valdefen.config.Config;

public class ValdefenApplication extends Application {

	private Config config;

	@Override
	public void onCreate() {
		super.onCreate();
		config = new Config(this);
	}

	public Config getConfig() {
		return config;
	}
}
