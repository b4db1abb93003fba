/*
 * Keeps one board cell's state (free, white or black) in step with the image its ImageView shows.
 * setStatus is the single place where the state and the picture change together, and reset just
 * calls it with free. The start and error animations are loaded once in the constructor and
 * replayed on demand.
 */
package com.selvoro.game.reaction;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.selvoro.talking.baum.babycrying.R;

class GameField {
	private ImageView imageView;
	private int status;
	/**
	 * Index 0 holds the white image and index 1 the black one, so a status maps to its image at
	 * index status minus one.
	 */
	private int[] imagePool = new int[2];
	private Animation[] animation = new Animation[2];
	
	public static final int STATUS_FREE = 0;
	public static final int STATUS_WHITE = 1;
	public static final int STATUS_BLACK = 2;
	
	public static final int ANIMATION_START = 0;
	public static final int ANIMATION_ERROR = 1;

	protected GameField(ImageView imageView, int imageWhite, int imageBlack) {
		this.imageView = imageView;
		imagePool[0] = imageWhite;
		imagePool[1] = imageBlack;
		animation[ANIMATION_START] = AnimationUtils.loadAnimation(imageView.getContext(), R.anim.game_reaction_start);
		animation[ANIMATION_ERROR] = AnimationUtils.loadAnimation(imageView.getContext(), R.anim.game_reaction_error);
		status = STATUS_FREE;
	}
	
	/**
	 * Expects ANIMATION_START or ANIMATION_ERROR, since the value indexes the two-slot animation
	 * array directly.
	 */
	protected void startAnimation(int ANIMATION) {
		imageView.startAnimation(animation[ANIMATION]);
	}
	
	private void setImage(int IMAGE) {
		imageView.setImageResource(IMAGE);
	}

	protected void setStatus(int STATUS) {
		status = STATUS;
		switch (STATUS) {
			case STATUS_FREE:
				// Resource id 0 is passed instead of a pool entry, so a free cell shows no object
				// image.
				setImage(0);
				break;
			case STATUS_WHITE:
				setImage(imagePool[STATUS_WHITE-1]);
				break;
			case STATUS_BLACK:
				setImage(imagePool[STATUS_BLACK-1]);
				break;
		}
	}
	
	protected int getStatus() {
		return status;
	}
	
	protected boolean isStatus(int STATUS) {
		return (status == STATUS);	
	}
	
	protected void reset() {
		setStatus(STATUS_FREE);	
	}
	
}
