package com.wiyun.game;

import android.app.AlertDialog;
import android.content.Context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the WiGame score and sign-in service: it keeps the submitted scores and the unlocked
 * achievements for the running app, and its UI is a plain dialog that lists them.
 */
public final class WiGame {
	private static Context context;
	private static final Map<String, Integer> scores = new HashMap<String, Integer>();
	private static final Set<String> achievements = new HashSet<String>();

	private WiGame() {}

	public static void init(Context ctx, String appKey, String secretKey) {
		context = ctx;
	}

	public static void destroy(Context ctx) {
		context = null;
	}

	public static boolean isInited() {
		return context != null;
	}

	public static void submitScore(String leaderboardId, int score, byte[] blob, boolean silent) {
		scores.put(leaderboardId, score);
	}

	public static boolean isAchievementUnlocked(String achievementId) {
		return achievements.contains(achievementId);
	}

	public static void unlockAchievement(String achievementId) {
		achievements.add(achievementId);
	}

	public static void startUI() {
		new AlertDialog.Builder(context)
				.setTitle("WiGame")
				.setMessage("Scores: " + scores + "\nAchievements: " + achievements)
				.show();
	}
}
