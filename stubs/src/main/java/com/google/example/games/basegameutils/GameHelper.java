package com.google.example.games.basegameutils;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for the Play games sign-in helper (the sign-in service cannot be had here): signing in
 * connects the local client and tells the listener; a sign-in result other than RESULT_OK, for
 * request RC_RESOLVE, is a failed sign-in.
 */
public class GameHelper {

	public static final int RC_RESOLVE = 9001;
	private static final String TAG = "GameHelper";

	public interface GameHelperListener {
		void onSignInFailed();

		void onSignInSucceeded();
	}

	private final GoogleApiClient client = new GoogleApiClient();
	private GameHelperListener listener;
	private boolean connectOnStart = true;
	private boolean debugLog = false;

	public GameHelper(Activity activity, int clientsToUse) {
	}

	public void enableDebugLog(boolean enabled) {
		debugLog = enabled;
	}

	public void setConnectOnStart(boolean connectOnStart) {
		this.connectOnStart = connectOnStart;
	}

	public void setup(GameHelperListener listener) {
		this.listener = listener;
	}

	public GoogleApiClient getApiClient() {
		return client;
	}

	public void onStart(Activity activity) {
		if (connectOnStart && !client.isConnected()) {
			signIn();
		}
	}

	// Stopping disconnects; the next start connects again.
	public void onStop() {
		client.disconnect();
	}

	public void beginUserInitiatedSignIn() {
		connectOnStart = true;
		signIn();
	}

	public void reconnectClient() {
		client.disconnect();
		signIn();
	}

	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		if (requestCode != RC_RESOLVE) {
			return;
		}
		if (responseCode == Activity.RESULT_OK) {
			signIn();
		} else {
			client.disconnect();
			listener.onSignInFailed();
		}
	}

	private void signIn() {
		client.connect();
		if (debugLog) {
			Log.d(TAG, "signed in");
		}
		listener.onSignInSucceeded();
	}
}
