/*
 * Keeps events as one JSON array string in private preferences and sends the whole array to the
 * game server's Analytics/track. init must run first, since it sets the preferences that record
 * and send use, and it records a launch event. record appends by rewriting the array. dispatch
 * queues send on NetworkHelper's executor, and send clears the array only on a true status. Every
 * method that touches the array locks the class, so a record made during a send waits until the
 * send finishes.
 */
package jp.valdefen.president;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import jp.valdefen.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Records the game's events and sends them to the game server.
public class AnalyticsHelper {

	private static final String TAG = "AnalyticsHelper";
	private static final String PREFS_NAME = "valdefen_analytics";
	private static final String KEY_EVENTS = "events";

	private static SharedPreferences prefs;

	public static void init(Activity activity) {
		prefs = activity.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		record("launch");
	}

	private static synchronized JSONArray loadEvents() {
		try {
			// Unreadable stored text becomes an empty array, so the next record overwrites the old
			// events.
			return new JSONArray(prefs.getString(KEY_EVENTS, "[]"));
		} catch (JSONException e) {
			return new JSONArray();
		}
	}

	private static synchronized void record(String event) {
		try {
			// Each entry looks like {"event":"launch","time":<ms since
			// epoch>,"version":<AppConsts.versionName>}.
			JSONObject entry = new JSONObject().put("event", event).put("time", System.currentTimeMillis()).put("version", AppConsts.versionName);
			// A read-modify-write of the whole array; the class lock keeps two records from losing
			// one of them.
			prefs.edit().putString(KEY_EVENTS, loadEvents().put(entry).toString()).commit();
		} catch (JSONException e) {
			Util.eLog(TAG, "record: " + e);
		}
	}

	// Sends what is recorded, off the UI thread; kept for the next time when sending fails.
	public static void dispatch() {
		NetworkHelper.EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				send();
			}
		});
	}

	private static synchronized void send() {
		JSONArray events = loadEvents();
		if (events.length() == 0) {
			return;
		}
		JSONObject json = NetworkHelper.post("Analytics", "track", NetworkHelper.params("events", events.toString()));
		if (json != null && json.optBoolean("status")) {
			// No record can run while send holds the lock, so removing the key drops only the
			// events that were sent.
			prefs.edit().remove(KEY_EVENTS).commit();
		}
	}
}
