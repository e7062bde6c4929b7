/*
 * Holds the game server's address and makes blocking form POSTs to it. init must run before
 * getHost or post, since both read the application context it stores. EXECUTOR is shared:
 * RegistrarHelper, AnalyticsHelper and ValdefenDepositHelper queue their calls there, so requests
 * go out one at a time in the order they were queued. post blocks until the answer arrives, so it
 * belongs on that executor and not on the UI thread.
 */
package jp.valdefen.president;

import android.app.Activity;
import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.valdefen.util.Util;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkHelper {

	private static final String TAG = "NetworkHelper";

	// Setting that points the game server and the invite server at another address (e.g. http://127.0.0.1:8080/).
	public static final String SERVER_PROPERTY = "valdefen.server";

	// Server calls made off the UI thread run here, one at a time.
	public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

	private static Context context;

	public static void init(Activity activity) {
		context = activity.getApplicationContext();
	}

	public static String getServer(String defaultUrl) {
		// Read on every call, so setting the property at runtime redirects the next request.
		return System.getProperty(SERVER_PROPERTY, defaultUrl);
	}

	public static String getHost() {
		return getServer(context.getString(R.string.game_server_url));
	}

	public static List<NameValuePair> params(String... keysAndValues) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Reads keys and values in pairs, and an unpaired last key is dropped: params("a","1","b")
		// gives only a=1, and no arguments give an empty list.
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			params.add(new BasicNameValuePair(keysAndValues[i], keysAndValues[i + 1]));
		}
		return params;
	}

	// Form POST to the game server; its JSON answer, or null when there is none.
	public static JSONObject post(String controller, String method, List<NameValuePair> params) {
		// A fresh client for each request; its connection manager is shut down in finally.
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpPost request = new HttpPost(getHost() + controller + "/" + method);
			request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse response = client.execute(request);
			// A non-200 status is logged and returns null, just like a network error, so callers
			// see one kind of failure.
			if (response.getStatusLine().getStatusCode() != 200) {
				Util.eLog(TAG, controller + "/" + method + ": " + response.getStatusLine());
				return null;
			}
			// The body must be a JSON object; an array or plain text throws JSONException and
			// yields null.
			return new JSONObject(EntityUtils.toString(response.getEntity(), HTTP.UTF_8));
		} catch (IOException | JSONException e) {
			Util.eLog(TAG, controller + "/" + method + ": " + e);
			return null;
		} finally {
			// Runs on every path, the returns included.
			client.getConnectionManager().shutdown();
		}
	}
}
