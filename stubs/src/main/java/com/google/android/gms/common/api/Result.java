package com.google.android.gms.common.api;

/** Stand-in: a Play services call's result. */
public interface Result {
	Status getStatus();
}
