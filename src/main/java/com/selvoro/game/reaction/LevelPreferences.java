/*
 * Computes each reaction game level's difficulty from the level number alone, and keeps the
 * highest cleared level in a private shared preferences file. An instance is bound to one level
 * and a Context. The static getLevelCleared lets screens read progress without an instance.
 */
package com.selvoro.game.reaction;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The settings of one of the 20 levels of the reaction game, harder with each level,
 * and the record of the levels cleared.
 */
public class LevelPreferences {

	public static final int LEVELS = 20;

	private static final String PREFERENCES_NAME = "GameReaction";
	private static final String PREFERENCES_LEVEL_CLEARED = "LevelCleared";

	private final Context context;
	private final int level;

	public LevelPreferences(Context context, int level) {
		this.context = context;
		this.level = level;
	}

	/** The highest level cleared so far, 0 for none. */
	public static int getLevelCleared(Context context) {
		return preferences(context).getInt(PREFERENCES_LEVEL_CLEARED, 0);
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/** Records this level as cleared and gives the next one. */
	public int nextLevel() {
		// Only a higher level is written, so replaying an earlier level never lowers the stored
		// progress.
		if (level > getLevelCleared(context))
			preferences(context).edit().putInt(PREFERENCES_LEVEL_CLEARED, level).commit();
		// Capped so that the last level returns itself: 7 gives 8, and 20 gives 20.
		return Math.min(level + 1, LEVELS);
	}

	public int getLevel() {
		return level;
	}

	public int getBackgroundImage() {
		return getDrawable("game_reaction_background_level" + level);
	}

	/** The image of the "white" or "black" objects. */
	public int getObjectImage(String color) {
		return getDrawable("game_reaction_" + color + "_level" + level);
	}

	/** White objects to catch: 6 to 25. */
	public int getObjectsSummary() {
		return 5 + level;
	}

	/** Objects shown at the same time: 1 to 4. */
	public int getObjectsAtSameTime() {
		// Integer division steps this up every five levels: levels 1-5 give 1, 6-10 give 2, and
		// 16-20 give 4.
		return 1 + (level - 1) / 5;
	}

	/** Ticks of 50 ms at least between two objects: 12 down to 3. */
	public int getObjectsIntervalShow() {
		// Level 7 gives 12 - 3 = 9 ticks. From level 18 on, the floor of 3 holds.
		return Math.max(3, 12 - level / 2);
	}

	/** After the least interval, an object comes with a chance of 1 in this each tick. */
	public int getObjectsIntervalRandom() {
		return 3;
	}

	/** Ticks of 50 ms at most between two objects. */
	public int getObjectsIntervalMax() {
		return getObjectsIntervalShow() + 10;
	}

	/** An object is black with a chance of 1 in this, 0 for no black objects (levels 1 and 2). */
	public int getBlackPossibility() {
		// Level 3 gives 8 - 1 = 7, and level 20 gives max(2, 8 - 6) = 2.
		return (level < 3) ? 0 : Math.max(2, 8 - level / 3);
	}

	/** Milliseconds until an object is gone; a white one then counts as missed: 2400 down to 600. */
	public int getObjectsTimeCancel() {
		// Level 7 gives 2500 - 700 = 1800. From level 19 on, the floor of 600 holds.
		return Math.max(600, 2500 - level * 100);
	}

	private int getDrawable(String name) {
		// Gives 0 when no drawable has that name.
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}
}
