package com.unity3d.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.InputEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for Unity's player (the engine is not part of this build): a plain black view in which
 * the game would run. Messages the Java side sends to the game are logged under TAG as
 * "object.method(arg)".
 */
public class UnityPlayer extends FrameLayout {

	public static final String TAG = "UnitySendMessage";

	public static Activity currentActivity;

	private final Bundle settings = new Bundle();

	public UnityPlayer(Activity activity) {
		super(activity);
		currentActivity = activity;
		setBackgroundColor(Color.BLACK);
	}

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i(TAG, gameObject + "." + method + "(" + message + ")");
	}

	public Bundle getSettings() {
		return settings;
	}

	public View getView() {
		return this;
	}

	// The engine's lifecycle and input: nothing runs here to take them.
	public void resume() {
	}

	public void pause() {
	}

	public void windowFocusChanged(boolean hasFocus) {
	}

	public void configurationChanged(Configuration newConfig) {
	}

	public boolean injectEvent(InputEvent event) {
		return false;
	}
}
