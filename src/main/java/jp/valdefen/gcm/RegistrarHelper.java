/*
 * Gets a push registration id and hands it to the game server's Push/register. The work runs on
 * NetworkHelper's single-thread executor, queued in turn with the other server calls. The id is
 * posted only when it differs from the one kept in private preferences, and it is stored only
 * after the server answers with a true status. A failed or refused post therefore leaves the old
 * value, and the next init tries again.
 */
package jp.valdefen.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import jp.valdefen.president.NetworkHelper;
import jp.valdefen.president.R;
import jp.valdefen.util.Util;

import org.json.JSONObject;

// Registers the device for push messages and hands a new registration id to the game server.
public class RegistrarHelper {

	private static final String TAG = "RegistrarHelper";
	private static final String PREFS_NAME = "valdefen_gcm";
	private static final String KEY_REGISTRATION_ID = "registration_id";

	public static void init(Activity activity) {
		// The application context is captured instead of the activity, since the task runs later
		// on another thread.
		final Context context = activity.getApplicationContext();
		NetworkHelper.EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				register(context);
			}
		});
	}

	private static void register(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		try {
			String id = GoogleCloudMessaging.getInstance(context).register(context.getString(R.string.gcm_sender_id));
			// An id equal to the stored one is already known to the server, so nothing is posted.
			if (id.equals(prefs.getString(KEY_REGISTRATION_ID, ""))) {
				return;
			}
			JSONObject json = NetworkHelper.post("Push", "register", NetworkHelper.params("registration_id", id));
			if (json != null && json.optBoolean("status")) {
				prefs.edit().putString(KEY_REGISTRATION_ID, id).commit();
			}
		} catch (IOException e) {
			// Only the registration call's IOException reaches here; post reports its own failures
			// as null. Nothing is stored, so the next init retries.
			Util.eLog(TAG, "register: " + e);
		}
	}
}
