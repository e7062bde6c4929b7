package com.google.android.gms.games;

/** Stand-in for Play games' entry points. */
public class Games {
	public static final com.google.android.gms.games.achievement.Achievements Achievements =
			new com.google.android.gms.games.achievement.Achievements();
}
