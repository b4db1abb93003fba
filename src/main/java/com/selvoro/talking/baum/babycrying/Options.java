/*
 * Holds constant tables that other classes read. The intern ads are three parallel arrays of 15
 * entries, where one index picks image, title and link together, so all three must keep the same
 * length and order. Index 3 links to this app's own package and is passed over. VIBRATOR_POOL has
 * 30 rows indexed by animation number, each a wait-then-vibrate pattern: animation 9 gives {0,
 * 250}, a 250 ms pulse at once. The fourteen piano key animations, 11 to 24, share a 30 ms pulse.
 */
package com.selvoro.talking.baum.babycrying;

/**
 * Fixed options of the app: the intern ads, the idle animations and the vibration patterns.
 */
public final class Options {

	/** Market link of the ad-free version. */
	public static final String MARKET_NOADS = "market://details?id=com.example.app.adfree";

	/** Images of the intern ads, shown in turn. */
	public static final int[] AD_INTERN_POOL = {
			R.drawable.ad_3dtalking, R.drawable.ad_3friends, R.drawable.ad_alien, R.drawable.ad_babsy,
			R.drawable.ad_dodo, R.drawable.ad_donkey, R.drawable.ad_giraffe, R.drawable.ad_james,
			R.drawable.ad_jenna, R.drawable.ad_john, R.drawable.ad_lion, R.drawable.ad_ork,
			R.drawable.ad_ostrich, R.drawable.ad_pinguin, R.drawable.ad_simon
	};

	/** Title of each intern ad. */
	public static final String[] AD_INTERN_TITLE = {
			"3D Talking", "3 Friends", "Alien", "Babsy",
			"Dodo", "Donkey", "Giraffe", "James",
			"Jenna", "John", "Lion", "Ork",
			"Ostrich", "Pinguin", "Simon"
	};

	/** Market link of each intern ad; the one of this app is skipped. */
	public static final String[] AD_INTERN_LINK = {
			"market://details?id=com.example.talking.threedtalking",
			"market://details?id=com.example.talking.threefriends",
			"market://details?id=com.example.talking.alien",
			"market://details?id=com.selvoro.talking.baum.babycrying",
			"market://details?id=com.example.talking.dodo",
			"market://details?id=com.example.talking.donkey",
			"market://details?id=com.example.talking.giraffe",
			"market://details?id=com.example.talking.james",
			"market://details?id=com.example.talking.jenna",
			"market://details?id=com.example.talking.john",
			"market://details?id=com.example.talking.lion",
			"market://details?id=com.example.talking.ork",
			"market://details?id=com.example.talking.ostrich",
			"market://details?id=com.example.talking.pinguin",
			"market://details?id=com.example.talking.simon"
	};

	/** Animations played at an idle break; each ends back in idle. */
	public static final int[] ANIMATION_IDLE = {
			2, 3, 5, 6, 7, 8, 9, 10
	};

	/** Vibration pattern (wait, vibrate, wait, ...) in ms for each animation 0-29. */
	public static final long[][] VIBRATOR_POOL = {
			{0, 20},				// 0 listening
			{0, 20},				// 1 hearing
			{0, 100, 80, 100},
			{0, 150},
			{0, 20},				// 4 talking
			{0, 80, 60, 80, 60, 80},
			{0, 200},
			{0, 60, 40, 60},
			{0, 120, 80, 120},
			{0, 250},
			{0, 100},
			{0, 30}, {0, 30}, {0, 30}, {0, 30}, {0, 30}, {0, 30}, {0, 30},	// 11-24 piano keys
			{0, 30}, {0, 30}, {0, 30}, {0, 30}, {0, 30}, {0, 30}, {0, 30},
			{0, 150, 100, 150},
			{0, 300},
			{0, 50, 50, 50, 50, 50},
			{0, 200, 100, 200},
			{0, 400}
	};

	/**
	 * Private so that the class only serves its constants.
	 */
	private Options() {
	}
}
