/*
 * Exercises the reaction game under Robolectric: the level choice, a full game won by touching
 * every white object, the ways to lose, and the difficulty table across all levels. Helpers find
 * level and field views by resource name and poll the looper until the end dialog appears. They
 * also follow the intent a closed game hands back. Screens supplies starting, idling and touching.
 * Each test ends with stopAll, so no activity or timer carries into the next.
 */
package com.selvoro.game.reaction;

import static com.selvoro.talking.baum.babycrying.Screens.idle;
import static com.selvoro.talking.baum.babycrying.Screens.image;
import static com.selvoro.talking.baum.babycrying.Screens.intent;
import static com.selvoro.talking.baum.babycrying.Screens.start;
import static com.selvoro.talking.baum.babycrying.Screens.startNext;
import static com.selvoro.talking.baum.babycrying.Screens.stopAll;
import static com.selvoro.talking.baum.babycrying.Screens.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvoro.talking.baum.babycrying.Main;
import com.selvoro.talking.baum.babycrying.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GameReactionTest {

	@After
	public void stop() {
		stopAll();
	}

	static ImageView level(Level level, int n) {
		return level.findViewById(level.getResources().getIdentifier("ImageViewLevelLevel" + n, "id", level.getPackageName()));
	}

	static String state(Level level, int n) {
		// The greedy pattern drops everything up to the last underscore, so
		// game_reaction_level_level3_clear gives clear.
		return level.getResources().getResourceEntryName(image(level(level, n))).replaceAll(".*_", "");
	}

	static ImageView field(GameReaction game, int n) {
		return game.findViewById(game.getResources().getIdentifier("ImageViewGameReactionField" + n, "id", game.getPackageName()));
	}

	/** Waits for the dialog at the end of the game; null if none came within ms. */
	static AlertDialog end(long ms) {
		// Polls after each 20 ms of idling, which lets posted timers run, until a dialog exists or
		// ms has passed.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; idle(20))
			if (ShadowAlertDialog.getLatestAlertDialog() != null)
				return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		return null;
	}

	/** Plays the game of a level to its end, touching each white object. */
	static AlertDialog play(GameReaction game, int level) {
		int white = game.getResources().getIdentifier("game_reaction_white_level" + level, "drawable", game.getPackageName());
		// Scans all fields every 20 ms for up to 40 s and stops as soon as any dialog appears, so
		// a lost game ends the loop too.
		for (long end = System.currentTimeMillis() + 40000; System.currentTimeMillis() < end && ShadowAlertDialog.getLatestAlertDialog() == null; idle(20))
			for (int n = 1; n <= GameReaction.FIELDS_SUMMARY; n++)
				if (image(field(game, n)) == white) {
					// A down followed by an up makes one full touch on each white object found.
					touch(field(game, n), MotionEvent.ACTION_DOWN);
					touch(field(game, n), MotionEvent.ACTION_UP);
				}
		// Waits up to one more second in case the dialog comes just after the loop ends.
		return end(1000);
	}

	/** Closes the end dialog with OK; the intent that the game then hands to the level choice. */
	static Intent close(GameReaction game, AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		// OK must finish the game and return to the level choice with CLEAR_TOP, which clears the
		// activities above an existing Level.
		assertTrue(game.isFinishing());
		Intent back = shadowOf(game).getNextStartedActivity();
		assertEquals(Level.class.getName(), back.getComponent().getClassName());
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		return back;
	}

	static GameReaction game(int level) {
		return start(GameReaction.class, intent(GameReaction.class).putExtra("Level", level));
	}

	@Test
	public void levelChoiceStartsClearedAndActiveLevelsOnly() {
		Level level = start(Level.class, intent(Level.class));
		// With no progress stored, only level 1 is active.
		assertEquals("active", state(level, 1));
		assertEquals("locked", state(level, 2));
		level(level, 2).performClick();
		// A locked level starts nothing.
		assertNull(shadowOf(level).getNextStartedActivity());
		level(level, 1).performClick();
		assertEquals(1, startNext(level, GameReaction.class).getIntent().getIntExtra("Level", 0));

		// Records level 3 as cleared. A new Level reads this in onStart, so levels 1 to 3 show
		// clear and level 4 active.
		new LevelPreferences(RuntimeEnvironment.getApplication(), 3).nextLevel();
		level = start(Level.class, intent(Level.class));
		assertEquals("clear", state(level, 3));
		assertEquals("active", state(level, 4));
		assertEquals("locked", state(level, 5));
		// Cleared levels stay playable.
		level(level, 2).performClick();
		assertEquals(2, shadowOf(level).getNextStartedActivity().getIntExtra("Level", 0));
		level(level, 4).performClick();
		assertEquals(4, shadowOf(level).getNextStartedActivity().getIntExtra("Level", 0));
		level(level, 5).performClick();
		assertNull(shadowOf(level).getNextStartedActivity());

		level.findViewById(R.id.ImageViewLevelInfo).performClick();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		info.findViewById(R.id.ImageViewInfoManual).performClick();
		assertFalse(info.isShowing());
		level.findViewById(R.id.ImageViewLevelMore).performClick();
		assertEquals("market://search?q=pub:\"Sample Studio\"", shadowOf(level).getNextStartedActivity().getDataString());
		level.findViewById(R.id.ImageViewLevelBack).performClick();
		assertTrue(level.isFinishing());
	}

	@Test
	public void playingALevelThroughClearsItAndOpensTheNext() {
		Main main = start(Main.class, intent(Main.class));
		// Drains the Info screen that Main opens on its first start, so the next started activity
		// is the level choice.
		shadowOf(main).getNextStartedActivity();
		main.findViewById(R.id.ImageViewMainGameReaction).performClick();
		Level level = startNext(main, Level.class);
		level(level, 1).performClick();
		GameReaction game = startNext(level, GameReaction.class);
		TextView countdown = game.findViewById(R.id.TextViewGameReactionCountdown);
		assertEquals("Level 1", ((TextView) game.findViewById(R.id.TextViewGameReactionLevel)).getText().toString());
		// Level 1 needs 5 + 1 = 6 white objects.
		assertEquals("0/6", ((TextView) game.findViewById(R.id.TextViewGameReactionScore)).getText().toString());
		idle(600);
		WebView web = game.findViewById(R.id.WebViewAd);
		String ad = shadowOf(web).getLastLoadedUrl();
		assertTrue(ad, ad.startsWith("https://talkingbaby.android.ads.example/android/ad/talking/ad_top.pl?app="));
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://talkingbaby.android.ads.example/next.html");
		assertEquals("https://talkingbaby.android.ads.example/next.html", shadowOf(web).getLastLoadedUrl());
		assertEquals(View.VISIBLE, countdown.getVisibility());
		// The countdown shows 3 before any object comes.
		assertEquals("3", countdown.getText().toString());

		AlertDialog dialog = play(game, 1);
		assertEquals("6/6", ((TextView) game.findViewById(R.id.TextViewGameReactionScore)).getText().toString());
		assertEquals("Level cleared", shadowOf(dialog).getTitle().toString());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("1"));
		Intent back = close(game, dialog);
		// Clearing level 1 hands back level 2, from nextLevel.
		assertEquals(2, back.getIntExtra("Level", 0));

		// A fresh Level started from the handed-back intent must show level 1 clear and level 2
		// active.
		Level after = start(Level.class, back);
		assertEquals("clear", state(after, 1));
		assertEquals("active", state(after, 2));
		// the level handed back fades in
		assertNotNull(level(Robolectric.buildActivity(Level.class, back).create().get(), 2).getAnimation());
		// after a restart too
		stopAll();
		Level restarted = start(Level.class, intent(Level.class));
		assertEquals("active", state(restarted, 2));
	}

	/** The level is missed, hands back no level and clears none. */
	static void missed(GameReaction game, AlertDialog dialog) {
		// No Level extra means the level choice animates no level, and nothing is recorded as
		// cleared.
		assertNotNull(dialog);
		assertEquals("Level missed", shadowOf(dialog).getTitle().toString());
		assertFalse(close(game, dialog).hasExtra("Level"));
		assertEquals(0, LevelPreferences.getLevelCleared(game));
	}

	@Test
	public void aWhiteObjectLeftToTimeOutMissesTheLevel() {
		GameReaction game = game(1);
		// Lets the countdown pass so that objects start coming.
		idle(3500);
		// Nothing ends within the first 2 s. Without touches, the miss comes only once a white
		// object has stayed its 2400 ms at level 1.
		assertNull(end(2000));
		missed(game, end(2000));
	}

	@Test
	public void touchingAnEmptyFieldOrABlackObjectMissesTheLevel() {
		GameReaction game = game(1);
		idle(3500);
		touch(field(game, 1), MotionEvent.ACTION_DOWN);
		// A second down on the same field covers the case where the first one caught a white
		// object there.
		touch(field(game, 1), MotionEvent.ACTION_DOWN);
		missed(game, end(1000));
		// Clears the recorded dialog so that end() waits for the next game's own dialog.
		ShadowAlertDialog.reset();

		// Level 20 makes an object black with a chance of 1 in 2, so one shows soon.
		game = game(20);
		idle(3500);
		int black = R.drawable.game_reaction_black_level20;
		// Polls every 10 ms and touches the first black object found. The game must then end
		// missed.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && ShadowAlertDialog.getLatestAlertDialog() == null; idle(10))
			for (int n = 1; n <= GameReaction.FIELDS_SUMMARY; n++)
				if (image(field(game, n)) == black) {
					touch(field(game, n), MotionEvent.ACTION_DOWN);
					break;
				}
		missed(game, end(1000));
	}

	@Test
	public void everyLevelHasItsImagesAndIsHarderThanTheOneBefore() {
		for (int n = 2; n <= LevelPreferences.LEVELS; n++) {
			LevelPreferences level = new LevelPreferences(RuntimeEnvironment.getApplication(), n);
			LevelPreferences before = new LevelPreferences(RuntimeEnvironment.getApplication(), n - 1);
			// getIdentifier gives 0 for a missing name, so every level checked needs a background,
			// a white and a black drawable.
			assertTrue(level.getBackgroundImage() != 0 && level.getObjectImage("white") != 0 && level.getObjectImage("black") != 0);
			// Each value may stay equal but never eases. A black chance of 0 on the level before
			// is exempt, as levels 1 and 2 have none.
			assertTrue(level.getObjectsSummary() >= before.getObjectsSummary() && level.getObjectsTimeCancel() <= before.getObjectsTimeCancel()
					&& level.getObjectsIntervalShow() <= before.getObjectsIntervalShow() && level.getObjectsAtSameTime() >= before.getObjectsAtSameTime()
					&& (before.getBlackPossibility() == 0 || level.getBlackPossibility() <= before.getBlackPossibility()));
			// At least one field must stay free at any time.
			assertTrue(level.getObjectsIntervalRandom() > 0 && level.getObjectsIntervalMax() > level.getObjectsIntervalShow()
					&& level.getObjectsAtSameTime() < GameReaction.FIELDS_SUMMARY);
		}
		// The last level hands back itself.
		assertEquals(LevelPreferences.LEVELS, new LevelPreferences(RuntimeEnvironment.getApplication(), LevelPreferences.LEVELS).nextLevel());
	}
}
