package com.google.android.gms.common;

import android.content.Context;

/** Stand-in for Play services (not on this device): the stand-in services are always there. */
public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
