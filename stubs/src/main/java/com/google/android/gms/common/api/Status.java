package com.google.android.gms.common.api;

/** Stand-in for a Play services call's status. */
public class Status {

	public static final int SUCCESS = 0;
	public static final int SIGN_IN_REQUIRED = 4;

	private final int statusCode;

	public Status(int statusCode) {
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * Only code 0 counts as success here; Play services also counts negative codes as success.
	 */
	public boolean isSuccess() {
		return statusCode == SUCCESS;
	}
}
