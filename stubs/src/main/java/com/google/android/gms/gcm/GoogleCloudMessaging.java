package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in for Google Cloud Messaging registration (the push service cannot be reached here): gives
 * this install one registration id per sender list, kept across starts.
 */
public class GoogleCloudMessaging {

	private final SharedPreferences prefs;

	private GoogleCloudMessaging(Context context) {
		prefs = context.getSharedPreferences("gcm_stand_in", Context.MODE_PRIVATE);
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds.length == 0) {
			throw new IOException("MISSING_SENDER");
		}
		synchronized (GoogleCloudMessaging.class) {
			String key = Arrays.toString(senderIds);
			String id = prefs.getString(key, null);
			if (id == null) {
				id = UUID.randomUUID().toString();
				prefs.edit().putString(key, id).commit();
			}
			return id;
		}
	}
}
