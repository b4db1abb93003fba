/*
 * Shows the reaction game's level choice, with one image per level drawn as cleared, active or
 * locked from the cleared count kept in LevelPreferences. onCreate finds the level images and
 * wires the buttons. onStart reads the stored count again each time the screen comes up, so a
 * level cleared in a finished game shows at once. A level click starts GameReaction with that
 * level number, but only when the level is not above the active one.
 */
package com.selvoro.game.reaction;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.selvoro.talking.baum.babycrying.R;

/**
 * Level choice of the reaction game: cleared and active levels start the game, locked ones do nothing.
 */
public class Level extends Activity {

	/**
	 * Index i holds level i + 1, found by the resource name ImageViewLevelLevel1 to
	 * ImageViewLevelLevel20.
	 */
	private ImageView[] imageViewLevel = new ImageView[LevelPreferences.LEVELS];
	/**
	 * One above the highest cleared level. It is set in onStart before any click can arrive and is
	 * read by the level click listeners.
	 */
	private int levelActive;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_reaction_level);

		for (int i = 0; i < LevelPreferences.LEVELS; i++) {
			// A final copy per pass lets each listener keep its own level number rather than the
			// changing loop index.
			final int level = i + 1;
			imageViewLevel[i] = (ImageView) findViewById(getResources().getIdentifier("ImageViewLevelLevel" + level, "id", getPackageName()));
			imageViewLevel[i].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (level <= levelActive) {
						Intent intent = new Intent(Level.this, GameReaction.class);
						intent.putExtra("Level", level);
						startActivity(intent);
					}
				}
			});
		}

		findViewById(R.id.ImageViewLevelBack).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.ImageViewLevelMore).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:\"Sample Studio\""));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});

		findViewById(R.id.ImageViewLevelInfo).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final Dialog dialog = new Dialog(Level.this, R.style.GameReactionInfo);
				dialog.setContentView(R.layout.game_reaction_info);
				dialog.findViewById(R.id.ImageViewInfoManual).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		});

		// the level that a won game hands back fades in
		int levelNext = getIntent().getIntExtra("Level", 0);
		// Zero, the default, means no level was handed back. A value n animates index n - 1, so it
		// must lie in 1 to LEVELS.
		if (levelNext > 0)
			imageViewLevel[levelNext - 1].startAnimation(AnimationUtils.loadAnimation(this, R.anim.game_reaction_fade_in));
	}

	@Override
	protected void onStart() {
		super.onStart();
		int levelCleared = LevelPreferences.getLevelCleared(this);
		// With 3 levels cleared, levels 1 to 3 load their _clear drawable, level 4 its _active one
		// and levels 5 to 20 their _locked one. With none cleared, only level 1 is active.
		levelActive = levelCleared + 1;
		for (int i = 0; i < LevelPreferences.LEVELS; i++) {
			int level = i + 1;
			String state = (level <= levelCleared) ? "clear" : (level == levelActive) ? "active" : "locked";
			imageViewLevel[i].setImageResource(getResources().getIdentifier("game_reaction_level_level" + level + "_" + state, "drawable", getPackageName()));
		}
	}
}
