package com.google.android.gms.common.api;

/** Stand-in: the stand-in services answer at once, so the result is handed on when the callback is set. */
public class PendingResult<R extends Result> {

	private final R result;

	public PendingResult(R result) {
		this.result = result;
	}

	public void setResultCallback(ResultCallback<R> callback) {
		callback.onResult(result);
	}
}
