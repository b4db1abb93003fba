/*
 * Runs one level of a reaction game on a fixed board of twelve cells. onStart resets the board and
 * runs a three-second countdown, and then startGame starts a 50 ms loop that shows white or black
 * objects on random free cells. Touching a white object scores it. Touching a black or empty cell,
 * or letting a white object time out, loses the level. levelCompleted stops the loop, shows a
 * dialog, and returns to the Level screen. All timer work is posted through Handlers, so the
 * shared counters are only changed on the UI thread. Alongside the game, a web view reloads an ad
 * page every 30 seconds and falls back to a banner.
 */
package com.selvoro.game.reaction;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.selvoro.talking.baum.babycrying.R;
import com.selvoro.talking.baum.babycrying.UserInfos;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class GameReaction extends Activity {
	
	public final static int FIELDS_SUMMARY = 12;
	private FrameLayout frameLayout;
	private ImageView imageViewBackground;
	private ImageView[] imageViewField = new ImageView[FIELDS_SUMMARY];
	private TextView[] textView = new TextView[2];
	private TextView textViewCountdown;
	private GameField[] gameField = new GameField[FIELDS_SUMMARY];
	/**
	 * One timeout timer per cell, indexed like gameField; each is replaced whenever setField shows
	 * an object on that cell.
	 */
	private Timer[] timerField = new Timer[FIELDS_SUMMARY];
	/**
	 * Slots 1 to 4 hold the countdown, game loop, end dialog and ad reload timers; onStop cancels
	 * every non-null slot.
	 */
	private Timer[] timer = new Timer[5];
	private LevelPreferences levelPreferences;
	/**
	 * Entry 0 is the idle background, and entry i+1 is the background shown while cell i is
	 * pressed, which is why there are FIELDS_SUMMARY+1 slots.
	 */
	private int[] imagePoolBackground = new int[FIELDS_SUMMARY+1];
	/**
	 * fieldsActive counts objects on the board now, fieldsShown counts white objects shown so far,
	 * and fieldsTouched counts white objects hit.
	 */
	private int fieldsActive, fieldsShown, fieldsTouched;
	// Ticks of the game loop since the last field was shown; -1 stops the loop
	private static int refreshUnits;            
	private boolean gameRun;
	private Animation animationFadeIn;
	private static SoundPool soundPool;
	private int soundIdAnimLaunch, streamIdAnimLaunch;
	private int soundIdAnimTouchWhite, streamIdAnimTouchWhite;
	private int soundIdAnimTouchBlack, streamIdAnimTouchBlack;
	private AdView adView;
	private LinearLayout linearLayoutAd;
	private WebView webViewAd;
	private boolean runLoad;
	private String appNameUrl;
	private StringBuilder paramUrl;
	private final int AD_INTERVAL = 30*1000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_reaction_game_reaction); 
		
		frameLayout = (FrameLayout) findViewById(R.id.FrameLayoutGameReactionBackground);
		textView[0] = (TextView) findViewById(R.id.TextViewGameReactionLevel);
		textView[1] = (TextView) findViewById(R.id.TextViewGameReactionScore);
		for (int i=0; i<FIELDS_SUMMARY; i++)
			imageViewField[i] = (ImageView) findViewById(getResources().getIdentifier("ImageViewGameReactionField"+(i+1), "id", getPackageName()));
		imageViewBackground = (ImageView) findViewById(R.id.ImageViewGameReactionBackground);
		textViewCountdown = (TextView) findViewById(R.id.TextViewGameReactionCountdown);
		
		soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 100);
	    soundIdAnimLaunch = soundPool.load(this, R.raw.game_reaction_animation_launch, 1);
	    soundIdAnimTouchWhite = soundPool.load(this, R.raw.game_reaction_animation_touch_white, 1);
	    soundIdAnimTouchBlack = soundPool.load(this, R.raw.game_reaction_animation_touch_black, 1);
		
		for (int i=0; i<imagePoolBackground.length; i++)
			imagePoolBackground[i] = getResources().getIdentifier("game_reaction_background"+i, "drawable", getPackageName());
		
		levelPreferences = new LevelPreferences(this, getIntent().getIntExtra("Level", 1));
		frameLayout.setBackgroundResource(levelPreferences.getBackgroundImage());
		
		int imageWhite = levelPreferences.getObjectImage("white");
		int imageBlack = levelPreferences.getObjectImage("black");
		for (int i=0; i<FIELDS_SUMMARY; i++)
			gameField[i] = new GameField(imageViewField[i], imageWhite, imageBlack);
		
		textView[0].setText(String.format(getString(R.string.game_reaction_game_reaction_level), levelPreferences.getLevel()));
		
		animationFadeIn = AnimationUtils.loadAnimation(this, R.anim.game_reaction_fade_in);
		
		paramUrl = UserInfos.UserParams(GameReaction.this);
		// Lowercases the app name and drops every character outside a-z and 0-9, so it can be used
		// as a host label in the ad URL and in the link check.
		appNameUrl = getString(R.string.app_name).toLowerCase().replaceAll("[^a-z0-9]", "");
		linearLayoutAd = (LinearLayout) findViewById(R.id.LinearLayoutAd);
        webViewAd = (WebView) findViewById(R.id.WebViewAd);
        webViewAd.setWebViewClient(new LinkWebViewClient());
        webViewAd.getSettings().setJavaScriptEnabled(true);
        webViewAd.setBackgroundColor(Color.TRANSPARENT);
        adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
        linearLayoutAd.addView(adView);
        adView.loadAd(new AdRequest());
		
		for (int i=0; i<FIELDS_SUMMARY; i++) {
			int FIELD = i;
			imageViewField[i].setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					// Touches are ignored outside a running game, but the listener still returns
					// true and consumes them.
					if (gameRun)
						switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								touchField(FIELD);
								break;
							case MotionEvent.ACTION_UP:
								// Lifting the finger restores the idle background that touchField
								// replaced.
								imageViewBackground.setImageResource(R.drawable.game_reaction_background0);
								break;
						}
					return true;
				}
			});
		}
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		imageViewBackground.setImageResource(R.drawable.game_reaction_background0);
		
		gameRun = false;
		for (int i=0; i<FIELDS_SUMMARY; i++)
			gameField[i].reset();
		fieldsActive = 0;
		fieldsShown = 0;
		fieldsTouched = 0;
		// Starting at the maximum interval makes the first loop tick show an object at once.
		refreshUnits = levelPreferences.getObjectsIntervalMax();
		setScore();
		
		textViewCountdown.setVisibility(View.GONE);
		final Handler handler = new Handler();
		timer[1] = new Timer();
		// Fires first after 400 ms and then every second. It shows 3, 2 and 1 at 0.4 s, 1.4 s and
		// 2.4 s, and starts the game at 3.4 s.
		timer[1].schedule(new TimerTask() {
			Integer countdown = 3;
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						if (countdown == 0) {	
							timer[1].cancel();
							textViewCountdown.setVisibility(View.GONE);
							// Moving the counter to -1 makes any tick that was already queued do
							// nothing, so startGame runs only once.
							countdown--;
							startGame();
						} else if (countdown > 0) {
							if (countdown == 3) {
								textViewCountdown.setVisibility(View.VISIBLE);
							}
							textViewCountdown.startAnimation(animationFadeIn);
							textViewCountdown.setText(countdown.toString());
							countdown--;
						}
					}
				});
			}
		}, 400, 1000);
		
		final Handler handlerLoad = new Handler();
		timer[4] = new Timer();
		timer[4].schedule(new TimerTask() {
			public void run() {
				handlerLoad.post(new Runnable() {
					public void run() {
						// runLoad lets onPageFinished change visibility; the web view stays hidden
						// until that callback decides between the page and the banner.
						runLoad = true;
						webViewAd.setVisibility(View.GONE);
						webViewAd.loadUrl("https://" + appNameUrl + ".android.ads.example/android/ad/talking/ad_top.pl?" + paramUrl + "&" + System.currentTimeMillis());
					}
				});
			}
		}, 0, AD_INTERVAL);
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		for (Timer t : timer)
			if (t != null)
				t.cancel();
		for (Timer t : timerField)
			if (t != null)
				t.cancel();
		// Stops only the last stream started for each sound, because each stream id field is
		// overwritten on every play.
		soundPool.stop(streamIdAnimLaunch);
		soundPool.stop(streamIdAnimTouchWhite);
		soundPool.stop(streamIdAnimTouchBlack);
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    soundPool.release();
	}

	private void startGame() {
		gameRun = true;
		final Handler handler = new Handler();
		timer[2] = new Timer();
		timer[2].schedule(new TimerTask() {
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						// A value of -1 means stop. This tick cancels the loop and moves to -2, so
						// ticks that were already posted fall through both branches.
						if (refreshUnits == -1) {
							timer[2].cancel();
							refreshUnits--;
						} else if (refreshUnits >= 0) {
							// While the board is full, the interval count is held at zero and
							// restarts only after an object leaves.
							if (fieldsActive >= levelPreferences.getObjectsAtSameTime())
								refreshUnits = 0;
							else if (fieldsShown >= levelPreferences.getObjectsSummary()) {
								refreshUnits = -1;
							} else {
								if (refreshUnits >= levelPreferences.getObjectsIntervalShow()) {
									// After intervalShow ticks, each tick shows an object with
									// probability 1/intervalRandom, and it is forced at
									// intervalMax. For example, with 10 and 20, the next object
									// appears 500 to 1000 ms after the last one.
									if (((new Random()).nextInt(levelPreferences.getObjectsIntervalRandom()) == 0) || (refreshUnits >= levelPreferences.getObjectsIntervalMax())) {
										setField();
										refreshUnits = 0;
									} else
										refreshUnits++;
								} else 
									refreshUnits++;
							}
						}
					}
				});
			}
		}, 0, 50);
	}
	
	private void setField() {
		if (fieldsActive < levelPreferences.getObjectsAtSameTime()) {
			fieldsActive++;
			int RANDOM_FIELD = -1;
			int i;
			// Tries random cells up to 99 times and stops at the first free one.
			for (i=0; i<99; i++) {
				RANDOM_FIELD = (new Random()).nextInt(FIELDS_SUMMARY);
				if (gameField[RANDOM_FIELD].isStatus(GameField.STATUS_FREE))
					break;
			}
			if (RANDOM_FIELD == -1) {
				fieldsActive--;
				return;
			}
			// The black chance is 1/blackPossibility, and a value of zero turns black objects off.
			// Black objects do not count toward fieldsShown, so they never bring the level closer
			// to its end.
			if ((levelPreferences.getBlackPossibility() > 0) && ((new Random()).nextInt(levelPreferences.getBlackPossibility()) == 0)) {
				gameField[RANDOM_FIELD].setStatus(GameField.STATUS_BLACK);
				gameField[RANDOM_FIELD].startAnimation(GameField.ANIMATION_START);
			} else {
				fieldsShown++;
				gameField[RANDOM_FIELD].setStatus(GameField.STATUS_WHITE);
				gameField[RANDOM_FIELD].startAnimation(GameField.ANIMATION_START);
			}
			final int RANDOM_FIELD_END = RANDOM_FIELD;
			final Handler handler = new Handler();
			timerField[RANDOM_FIELD] = new Timer();
			timerField[RANDOM_FIELD].schedule(new TimerTask() {
				public void run() {
					handler.post(new Runnable() {
						public void run() {
							// When the timeout comes, a black object simply vanishes and frees its
							// slot. A white object still on the cell means it was missed, which
							// loses the level. A cell that was already freed by a touch is left
							// alone.
							switch (gameField[RANDOM_FIELD_END].getStatus()) {
								case GameField.STATUS_BLACK:
									gameField[RANDOM_FIELD_END].setStatus(GameField.STATUS_FREE);
									fieldsActive--;
									break;
								case GameField.STATUS_WHITE:
									gameField[RANDOM_FIELD_END].startAnimation(GameField.ANIMATION_ERROR);
									streamIdAnimTouchBlack = soundPool.play(soundIdAnimTouchBlack, 1, 1, 1, 0, 1);
									levelCompleted(false);
									break;
							}
						}
					});
				}
			}, levelPreferences.getObjectsTimeCancel());
			streamIdAnimLaunch = soundPool.play(soundIdAnimLaunch, 1, 1, 1, 0, 1);
		}
	}
	
	private void touchField(int FIELD) {
		// Shows the pressed background for this cell. ACTION_UP in the touch listener restores the
		// idle one.
		imageViewBackground.setImageResource(imagePoolBackground[FIELD+1]);
		if (gameField[FIELD].isStatus(GameField.STATUS_WHITE)) {
			streamIdAnimTouchWhite = soundPool.play(soundIdAnimTouchWhite, 1, 1, 1, 0, 1);
			gameField[FIELD].setStatus(GameField.STATUS_FREE);
			// Cancelling the timeout stops a hit object from later counting as missed.
			timerField[FIELD].cancel();
			fieldsTouched++;
			setScore();
			// On the winning hit, fieldsActive is not decremented, because the game is ending
			// anyway.
			if (fieldsTouched >= levelPreferences.getObjectsSummary())
				levelCompleted(true);
			else
				fieldsActive--;
		} else {
			// Any touch on a cell that is not white, whether it is black or empty, loses the
			// level.
			streamIdAnimTouchBlack = soundPool.play(soundIdAnimTouchBlack, 1, 1, 1, 0, 1);
			gameField[FIELD].startAnimation(GameField.ANIMATION_ERROR);
			levelCompleted(false);
		}
	}
	
	private void levelCompleted(final boolean WIN) {
		gameRun = false;
		// Setting -1 makes the game loop cancel itself on its next tick, and cancelling the cell
		// timers stops pending timeouts from reporting a second result.
		refreshUnits = -1;
		for (Timer t : timerField)
			if (t != null)
				t.cancel();
		final Handler handler = new Handler();
		timer[3] = new Timer();
		// Waits 500 ms so the last animation can play before the dialog covers the board.
		timer[3].schedule(new TimerTask() {
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(GameReaction.this);
						if (WIN) {
							builder.setTitle(R.string.game_reaction_game_reaction_alertdialog_level_cleared_title);
							builder.setMessage(String.format(getString(R.string.game_reaction_game_reaction_alertdialog_level_cleared_text), levelPreferences.getLevel()));
						} else {
							builder.setTitle(R.string.game_reaction_game_reaction_alertdialog_level_missed_title);
							builder.setMessage(String.format(getString(R.string.game_reaction_game_reaction_alertdialog_level_missed_text), levelPreferences.getLevel()));
						}
						builder.setPositiveButton(R.string.all_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// OK cancels the dialog, so leaving the screen is handled only in
								// the cancel listener, which also covers the back key.
								dialog.cancel();
							}
						});
						builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								Intent intent = new Intent(GameReaction.this, Level.class);
								if (WIN)
									intent.putExtra("Level", levelPreferences.nextLevel());
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
								finish();
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
					}
				});
			}
		}, 500);
	}
	
	private void setScore() {
		// Shows progress as hits over the level total, for example "3/10".
		textView[1].setText(fieldsTouched + "/" + levelPreferences.getObjectsSummary());
	}
	
	public class LinkWebViewClient extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {
			// Links outside the app's own ad host open through an external ACTION_VIEW intent, and
			// links on that host load in this web view. Returning true means the web view never
			// handles navigation by itself.
			if (! url.startsWith("https://" + appNameUrl + ".")) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} else {
				webView.loadUrl(url);
			}
			return true;
		}
		
		@Override
        public void onPageFinished(WebView webView, String url) {
			if (runLoad) {
				// A page whose URL contains "noad.html" means there is no web ad, so the banner is
				// shown instead.
				if (url.contains("noad.html")) {
					webView.setVisibility(View.GONE);
					adView.setVisibility(View.VISIBLE);
				} else {
					webView.setVisibility(View.VISIBLE);
					adView.setVisibility(View.GONE);
				}
			}
		}
		
		@Override
		public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
			// Clearing runLoad stops a later onPageFinished for the failed load from showing the
			// web view again; the next scheduled reload sets it back.
			runLoad = false;
			webView.setVisibility(View.GONE);
			adView.setVisibility(View.VISIBLE);
		}
		
	}
	
}
