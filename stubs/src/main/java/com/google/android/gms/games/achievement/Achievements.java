package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Stand-in for Play games achievements: the player's unlocked achievements kept in memory. */
public class Achievements {

	public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

	public interface UpdateAchievementResult extends Result {
		String getAchievementId();
	}

	public interface LoadAchievementsResult extends Result {
		AchievementBuffer getAchievements();
	}

	private final Set<String> unlocked = new LinkedHashSet<String>();

	private static Status statusOf(GoogleApiClient client) {
		return new Status(client.isConnected() ? Status.SUCCESS : Status.SIGN_IN_REQUIRED);
	}

	public Intent getAchievementsIntent(GoogleApiClient client) {
		return new Intent(ACTION_SHOW_ACHIEVEMENTS);
	}

	public synchronized void unlock(GoogleApiClient client, String id) {
		if (client.isConnected()) {
			unlocked.add(id);
		}
	}

	public PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient client, final String id) {
		final Status status = statusOf(client);
		unlock(client, id);
		return new PendingResult<UpdateAchievementResult>(new UpdateAchievementResult() {
			public Status getStatus() { return status; }
			public String getAchievementId() { return id; }
		});
	}

	/**
	 * forceReload is ignored here; in Play games, true clears locally cached data and fetches the
	 * latest from the server.
	 */
	public synchronized PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
		final Status status = statusOf(client);
		final List<Achievement> list = new ArrayList<Achievement>();
		if (status.isSuccess()) {
			for (String id : unlocked) {
				list.add(new Achievement(id, Achievement.STATE_UNLOCKED));
			}
		}
		return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult() {
			public Status getStatus() { return status; }
			public AchievementBuffer getAchievements() { return new AchievementBuffer(list); }
		});
	}
}
