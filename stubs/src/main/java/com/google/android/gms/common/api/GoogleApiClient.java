package com.google.android.gms.common.api;

/** Stand-in for the Play services client: a local connection state. */
public class GoogleApiClient {

	private boolean connected = false;

	public synchronized void connect() {
		connected = true;
	}

	public synchronized void disconnect() {
		connected = false;
	}

	public synchronized boolean isConnected() {
		return connected;
	}
}
