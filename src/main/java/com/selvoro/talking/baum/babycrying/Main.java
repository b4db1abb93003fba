/*
 * Runs a talking-toy screen. A background thread listens to the microphone at 8 kHz and starts
 * recording once a sample rises above an amplitude limit. It stops after a run of quiet samples or
 * 200000 samples, then replays the trimmed clip at 11025 Hz through an AudioTrack. Touches on
 * icons, areas and piano keys cancel any sound, recording and frame timer and start a numbered
 * animation: drawables a<i>_<k> shown every 150 ms, with an optional SoundPool sound a<i>. The
 * shared status field coordinates everything: the idle timer from onStart calls playAnimation(0)
 * to listen or playAnimation(-1) for an idle break, the recording thread ignores audio while
 * playing or animating, and the end of a replay or animation sets status back to idle. onStart
 * also starts timers that reload a web ad page every 30 s and rotate in-app ad images; onStop
 * cancels all four timers and releases the audio objects, so each onStart rebuilds them.
 */
package com.selvoro.talking.baum.babycrying;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.selvoro.game.reaction.Level;
import com.waps.AppConnect;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Main activity.
 * 
 */
public class Main extends Activity {
	
	/**
	 * Inner class LinkWebViewClient to overwrite shouldOverrideUrlLoading for ad view.
	 *
	 * Opens foreign links in the external browser and loads own links in the view.
	 * 
	 * Toggle between ad view and ad free view when ad provider sends ad free url.
	 * 
	 */
	public class LinkWebViewClient extends WebViewClient {
		
		/**
		 * shouldOverrideUrlLoading.
		 */		
		@Override
		public boolean shouldOverrideUrlLoading (WebView view, String url) {

			// click on link 
			if (!url.startsWith("https://"+appNameUrl+".")) {

				// open link external in browser
				startActivity(
						new Intent(Intent.ACTION_VIEW,Uri.parse(url))
				);

			}
			// click on ad in webview
			else {

				// load url 
				view.loadUrl(url);

			}

			// do not load the url directly
			return true;
		}
		
		/**
		 * onPageFinished.
		 */

		@Override
		public void onPageFinished(WebView view, String url) {

			// runLoad is false if loading reported an error
			if(runLoad) {

				// A finished page whose url contains noad.html means no web ad is available, so
				// the WebView is hidden and the banner adView shown instead; any other finished
				// page swaps them the other way.
				if (url.contains("noad.html")) {

					// no ads online
					view.setVisibility(View.GONE);
					adView.setVisibility(View.VISIBLE);
				}
				else {

					// ads online
					view.setVisibility(View.VISIBLE);
					adView.setVisibility(View.GONE);
				}
			}


		}

		/**
		 * onReceivedError.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
		
			// display admob if webviewclient report error	
			runLoad = false;
			// runLoad stays false until the ad timer in onStart sets it true again before the next
			// load, so an onPageFinished that follows this error cannot switch the failed WebView
			// back to visible.
			view.setVisibility(View.GONE);
			adView.setVisibility(View.VISIBLE);
	
		}
	}	
	
	/**
	 * Inner class for listener to all touch views, icons and piano keys.
	 * 
	 * Trigger animation and play sounds.
	 *  		
	 */
	final class MyOnTouchListener implements View.OnTouchListener {
		
		/**
		 * onTouch trigger each view to do an animation and sound.
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// Only a press starts an action, and only once lastAnimationTouch has passed; it is
			// pushed 50 ms (ANIMATION_TOUCH_DELAY) into the future below, so repeated presses
			// within 50 ms are dropped. Moves and releases fall through to return false.
			if (event.getAction() == MotionEvent.ACTION_DOWN && System.currentTimeMillis() > lastAnimationTouch) {

				// actively stop all sounds
				stopAnimation();
				// Sound, playback and recording are all halted before the new animation, so a
				// touch response never overlaps a clip or a capture in progress; playAnimation
				// calls stopRecording again, but the other stops only happen here.
				stopPlaying();
				stopRecording();
				lastAnimationTouch = System.currentTimeMillis()+ANIMATION_TOUCH_DELAY;

				// Each touchable view maps to a fixed index into animationPool and soundFile.
				// Several piano keys share one index, so they show the same animation and sound;
				// ids missing from this switch do nothing beyond the stops above.
				switch(v.getId())
				{
				// --- Action animations from ViewTouchIcon ---
				case R.id.ImageViewMainTouchIcon1:
					// Icon animations use indices 25 to 29, outside the piano range, so when they
					// end playLayoutAnimation returns straight to idle.
					playAnimation(28);
					break;

				case R.id.ImageViewMainTouchIcon2:
					playAnimation(25);
					break;

				case R.id.ImageViewMainTouchIcon3:
					playAnimation(27);
					break;

				case R.id.ImageViewMainTouchIcon4:
					playAnimation(29);
					break;

				case R.id.ImageViewMainTouchIcon5:
					playAnimation(26);
					break;
				// --- Action animations from ViewTouch ---	
				case R.id.ViewMainTouch1:
					playAnimation(2);
					break;

				case R.id.ViewMainTouch2:
					playAnimation(10);
					break;

				case R.id.ViewMainTouch3:
					playAnimation(9);
					break;

				case R.id.ViewMainTouch4:
					playAnimation(3);
					break;

				case R.id.ViewMainTouch5:
					playAnimation(7);
					break;

				case R.id.ViewMainTouch6:
					playAnimation(8);
					break;							

				case R.id.ViewMainTouch7:
					playAnimation(5);
					break;

				case R.id.ViewMainTouch8:
					playAnimation(6);
					break;						
				// --- Action animations from ViewTouchPiano ---
				case R.id.ViewMainPiano1_1:
					// Piano indices fall in 11 to 24, the range that playLayoutAnimation treats as
					// piano animations, which hand over to animation 0 when their frames run out.
					playAnimation(11);
					break;

				case R.id.ViewMainPiano2_3:
					playAnimation(12);
					break;

				case R.id.ViewMainPiano1_2:
					playAnimation(13);
					break;

				case R.id.ViewMainPiano2_4:
					playAnimation(12);
					break;

				case R.id.ViewMainPiano1_3:
					playAnimation(15);
					break;

				case R.id.ViewMainPiano1_4:
					playAnimation(16);
					break;

				case R.id.ViewMainPiano2_6:
					playAnimation(14);
					break;

				case R.id.ViewMainPiano2_7:
					playAnimation(14);
					break;

				case R.id.ViewMainPiano1_5:
					playAnimation(18);
					break;

				case R.id.ViewMainPiano2_12:
					playAnimation(17);
					break;

				case R.id.ViewMainPiano2_13:
					playAnimation(17);
					break;

				case R.id.ViewMainPiano1_6:
					playAnimation(20);
					break;

				case R.id.ViewMainPiano2_15:
					playAnimation(19);
					break;

				case R.id.ViewMainPiano2_16:
					playAnimation(19);
					break;

				case R.id.ViewMainPiano1_7:
					playAnimation(22);
					break;

				case R.id.ViewMainPiano2_18:
					playAnimation(21);
					break;

				case R.id.ViewMainPiano2_19:
					playAnimation(21);
					break;

				case R.id.ViewMainPiano1_8:
					playAnimation(23);
					break;

				case R.id.ViewMainPiano2_23:
					playAnimation(24);
					break;

				case R.id.ViewMainPiano2_24:
					playAnimation(24);
					break;
				} // switch

			} // if

			// Returning false leaves the event unconsumed, so the view's own handling still
			// receives it; the action has already been triggered on the press.
			return false;
		}
	}	

	// --- Constants ---
	/** Recording constant to define audio encoding. */
	public static final int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

	/** Recording constant to recognize voice. Each sensity step translates to that amplitude. */
	public static final int AMPLITUDE_MAXIMUM = 28000;
	/** Recording constant to recognize voice. Each sensity step translates to that amplitude. */
	public static final int AMPLITUDE_VERY_QUIET = 2500;
	
	/** Recording constant to limit audio length while recording.
	 * Maximum = 200000 samples / 8kHz = 25 seconds. */
	private final int AUDIO_BUFFER_END = 200000;
	
	/** Channel mono configuration as audio source */
	public static final int CHANNEL_CONFIGURATION = AudioFormat.CHANNEL_CONFIGURATION_MONO;

	/** Advertising timer first occurance. */
	private final int AD_INTERN_STARTUP_WAIT = 7000;
	
	/** Advertising timer recurrence timeout until ad is loaded again. */
	private final int AD_INTERVAL = 30000;	
	
	/** Possible delays until the next idle animation break. */
	private final long[] ANIMATION_DELAY = {
			4500,5000,5500,6000
	};
	
	/** Timer first occurance. */
	private final int ANIMATION_STARTUP_WAIT = 500;
	
	/** Timer recurrence. */
	private final int ANIMATION_INTERVAL = 150;	
	
	/** Motion Event recurrence. */
	private final int ANIMATION_TOUCH_DELAY = 50;	
	
	/** Default amplitude for checks */
	private final int AMPLITUDE_CHECKS = 4;

	/** Default amplitude for begin detection to record */
	private final int AMPLITUDE_DEFAULT = -1;
	
	/** Default amplitude for medium volume */
	private final int AMPLITUDE_MEDIUM = 10000;	

	/** Status equals playing */
	private final int STATUS_PLAYING		= 0;

	/** Status equals animation */
	private final int STATUS_ANIMATION		= 1;

	/** Status equals recording */
	private final int STATUS_RECORDING		= 2;

	/** Status equals idle */
	private final int STATUS_IDLE			= 3;

	/** Status equals animation with idle */
	private final int STATUS_ANIMATION_IDLE	= 4;	

	/** SharedPreferences key for volume */
	public static final String PREFERENCES_VOLUME	= "Volume";

	/** SharedPreferences key for voice sensity */
	private final String PREFERENCES_VOICE_SENSITY		= "VoiceSensity";

	/** SharedPreferences key for voice listen */
	private final String PREFERENCES_VOICE_LISTEN		= "VoiceListen";

	/** SharedPreferences key for showad */
	private final String PREFERENCES_ADINTERN_SHOW		= "AdInternShow";

	/** SharedPreferences key for showing Info at startup */
	private final String PREFERENCES_INFO_SHOW			= "ShowInfo";

	/** SharedPreferences key for vibration setting */
	private final String PREFERENCES_VIBRATION_SET		= "VibrationSet";

	/** Intent extra key for the amplitude limit used when the voice sensity is automatic. */
	public static final String INTENT_EXTRA_AUTO	= "auto";
	
	// --- Variables ---
	/** Timer references for idle animation, ad loading, intern ads and layout animation. */
	private Timer[] timer = new Timer[4];
	
	/** Flag whether the ad page is loading without error. */ 
	private boolean runLoad;
	
	/** WebView for running ad. */
	private WebView webViewAd = null;
	
	/** AdMob view for running ad. */
	private AdView adView;
	
	/** LinearLayout for View AdMob and WebView AdMob view. */
	private LinearLayout linearLayoutAd;
	
	/** Application name used in the ad urls. */
	private String appNameUrl;	
	
 	/** Sound pool object to play various sound effects in polyphony. */
	private SoundPool soundPool;
	
	/** wake lock to prevent screen to sleep. */
    private PowerManager.WakeLock wakeLock;
    
    /** Vibrator for long vibrations. */
    private Vibrator vibrator;
	
	/** Arraylist pool of loaded sound ids per animation, -1 if the animation has no sound. */
	private final ArrayList<Integer> soundFile = new ArrayList<Integer>();
	
	/** Arraylist pool of additional sound files. */
	private final ArrayList<Integer> soundFileExtended = new ArrayList<Integer>();
	
	/** Sound id for identification of current playback. */
	private int streamId = 0;
	
	/** --- User preferences.
	 *  @see PreferenceManager */
	private SharedPreferences preferences;
	
	/** A array list buffer containing the sound recorded for replay. */
	private ArrayList<Short> bufferRecorded 		= new ArrayList<Short>();
	
	/** A array list buffer containing last played recording for replay. */
	private ArrayList<Short> lastBufferRecorded 	= new ArrayList<Short>();	
	
	/** A pool of animations, each a list of drawable frames. */
	private ArrayList<ArrayList<Integer>> animationPool = new ArrayList<ArrayList<Integer>>();			

	/** A image view to deliver the animation frames. */
	private ImageView imageViewAnimation;

	/** Function buttons for preferences and no ads. */
	private ImageView[] imageView = new ImageView[2];
	
	// --- Animation variables ---
	/** Media player for extended sounds. */
	private MediaPlayer mediaPlayer;	
	
	/** The current status of animation. */
	private int status;
	
	/** The time stamp of last animation break for rhythm. */
	private long lastAnimationBreak;
	
	/** The time stamp of last animation from touch actions to prevent false overloading without pressing. */
	private long lastAnimationTouch;
	
	/** The current amplitude limit for what noise is recognized as rec and stop rec. */
	private int amplitudeLimit;	
	
	/** The current setting for playback of audio buffer to detect for recording. */
	private int amplitudeChecks;
	
	/** Vibration setting on or off. */
	private boolean setVibration;

	/** Animation variables for showing on screen. */
	private boolean animatonRun, killRecording, killPlaying;
	/**
	 * animationShow is the animationPool index of the animation on screen and
	 * animationShowPosition the next frame to draw. The media player's completion listener sets
	 * the position to 999, past any frame count, so the next timer tick treats the animation as
	 * finished.
	 */
	private int animationShow, animationShowPosition;
	
	/** Status of microphone kill switch. */
	private boolean isRecording;
	
	/** Check how long recordings shorter than limit (quiet). */
	private int modeQuietCount;

	/** Imageview holder for intern ads. */	
	private ImageView imageViewAdIntern;
	
	/** A counter to cycle through intern ads. */ 
	private int adInternShower;
	
	/** A counter of complete cycles through the intern ads.*/
	private int adInternShowTotal;
	
	/** Setting to show the box displaying intern ads. */ 
	private boolean adInternShow;	
	
	/** Minimum buffer size for recording. */
	private int buffersizebytes;
	
	/** Audio recording. */
	private AudioRecord audioRecord;
	
	/** Sound track playback of recordings. */
	private AudioTrack audioTrack;
	
	/** Live recording status. */
	private boolean liveRecording;

	/** Imageview holder to switch game symbol piano on or off. */
	private ImageView imageViewPiano;
	
	/** Status of Piano if open or (closed)=(no animation).*/
	private boolean isPianoAvailable;
	
	/** Dropdown animation for piano. */
	private Animation[] animationPiano = new Animation[2];
	
	/** Layout behind the touchable keys for piano. */
	private LinearLayout linearLayoutPiano;
	
	/** Views which can be touched to get some moving response.	 */
	private ArrayList<View> viewTouch = new ArrayList<View>();
	
	/** Views placed and touched for the piano keys.	 */
	private View[] viewPiano = new View[20];
	
	/**
	 * Indicator shown while the microphone is open in startAudioRecording and hidden again once
	 * the recording thread's result has been handled.
	 */
	private ImageView imageViewTalk;
	/** Imagview for touchable animals or symbols. */
	private ImageView[] imageViewTouchIcon = new ImageView[5];
	
	/**
	 * Button that opens the reaction game activity Level.
	 */
	private ImageView imageViewGameReaction;
	/** Params for user tracking */
	private StringBuilder paramUrl;
	
	/**
	 * Calls recording in an thread and not in the mainly GUI thread. 
	 * Make a sample and flat buffer for playback of audio clip.
	 * Kills the activity AudioRecord.
	 */
	public void startAudioRecording() {
		
		// liveRecording keeps playAnimation(0) from starting a second recorder while this one
		// listens. isRecording is the loop condition of the thread below, and killRecording tells
		// the end-of-loop handler to discard the capture instead of replaying it.
		liveRecording = true;
		isRecording = true;
		killRecording = false;
		// Start from an empty capture; samples are only appended once status becomes
		// STATUS_RECORDING.
		bufferRecorded.clear();
		
		// minimum buffer settings
		buffersizebytes = AudioRecord.getMinBufferSize(8000,CHANNEL_CONFIGURATION,AUDIO_ENCODING);
		
		// release the recorder of the previous listening cycle
		if (audioRecord != null) {
			// Each listening cycle builds a new AudioRecord, so the previous one is released first
			// to free the microphone.
			audioRecord.release();
		}
		
		// record
		audioRecord = new AudioRecord(
				MediaRecorder.AudioSource.DEFAULT,
				8000,		
				CHANNEL_CONFIGURATION,
				AUDIO_ENCODING,
				buffersizebytes
		);		

		// getstate for AudioRecord occasionally returns error. (no mic for example) 
		if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
		
			// When the recorder cannot initialize, for example without a microphone, no capture
			// thread is started.
			audioRecord.startRecording();
		
			imageViewTalk.setVisibility(ImageView.VISIBLE);

			// The handler is created on the calling UI thread, so the runnables the capture thread
			// posts to it run where views and animations may be changed.
			final Handler handler = new Handler();

			// The capture thread reads blocks from the recorder until isRecording turns false:
			// through stopRecording, a full buffer or a long quiet stretch.
			final Thread threadRecording = new Thread() { 

				@Override 
				public void run() { 

					// start sound recording
					short[] buffer 	= new short[buffersizebytes];					
					// modeQuietCount counts consecutive samples below amplitudeLimit once
					// recording has begun; any sample at or above the limit resets it to zero.
					modeQuietCount 	= 0;
					// bufferEnd counts samples saved in this capture and is compared with
					// AUDIO_BUFFER_END; counter counts reads so that the first block can be
					// skipped.
					int bufferEnd 				= 0;
					int counter = 0;
					int bufferReadResult;

					// as long as activity is alive
					while (isRecording) {

						// read data
						bufferReadResult = audioRecord.read(buffer,0,buffersizebytes);

						// strip first reading
						if (counter > 0) {

							// strip audio signal jump at registering microphone
							for(int i = 0; i < bufferReadResult; i++) {

								// interrupt recording on play and animation
								if (status == STATUS_PLAYING || status == STATUS_ANIMATION) {

									// playing or animation ignores recording
									bufferRecorded.clear();
								}
								else {

									// max amplitude found start recording
									if (buffer[i] > amplitudeLimit && status != STATUS_RECORDING) {

										// recording status to amplitude check once per recording
										status = STATUS_RECORDING;

										// The trigger fires once per capture because status is now
										// STATUS_RECORDING; the handler moves the switch to layout
										// animation 1 onto the UI thread.
										handler.post(new Runnable() {

											public void run() {	

												playLayoutAnimation(1);

											}
										});
									} 

									// check parameter for track saving amplitude and buffersize (short=16bit) overflow
									if (status == STATUS_RECORDING) {

										// save sample value to buffer
										bufferRecorded.add(buffer[i]);

										// At 8000 samples per second, passing 200000 saved samples
										// ends the capture after 25 seconds even if the sound
										// stays loud.
										if (++bufferEnd > AUDIO_BUFFER_END) {

											// buffer limit full
											isRecording = false;
										}
										else if (buffer[i] < amplitudeLimit) {

											// not reached limit and count length without volume
											modeQuietCount++;

											// stop recording after too long silence
											if (modeQuietCount > amplitudeChecks * bufferReadResult) {
												
												// Example with amplitudeChecks 4 and reads of 640
												// samples: the capture stops after more than 2560
												// quiet samples in a row, about 0.32 s at 8 kHz. The
												// threshold scales with the size of each read.
												isRecording = false;

											}
										}
										else {

											// sample buffer full, not quiet
											modeQuietCount = 0;
										}

									}
								}
							}
						}
						// counter only needs to become non-zero; that marks the first read, taken
						// while the microphone settles, as dropped.
						counter++;
					}

					// recording loop now returned 

					// handler runnable creates an ui thread, dispatch something after processing a background task 
					handler.post(new Runnable() {

						// Runs on the UI thread after the capture loop has ended, so the recorder
						// is stopped only once the thread no longer reads from it.
						public void run() {					

							// kill record
							if(audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {

								// killing audio recording
								audioRecord.stop();

							}

							// recording not killed
							if (!killRecording) {

								// cut off the quiet end of the recording
								ArrayList<Short> bufferRecordedTemp = (ArrayList<Short>) bufferRecorded.clone();
								// The clone is taken before clearing so the trimmed copy can be
								// rebuilt into bufferRecorded, which playAudioRecording then
								// reads.
								bufferRecorded.clear();

								int bufferRecordedTempEnd;

								// more amplitude checks double the cut length
								int cutLength;
								
								// The tail still holds the quiet samples that ended the capture,
								// so it is cut: one minimum-buffer length, or two when
								// amplitudeChecks is above 1.
								if (amplitudeChecks > 1) {
									cutLength = buffersizebytes * 2;
								}
								else {
									cutLength = buffersizebytes;
								}

								// Example with buffersizebytes 640 and cutLength 1280: a
								// 5000-sample capture keeps 3720 samples. A 1800-sample capture
								// would leave only 520, below 640, so it is kept whole.
								if (bufferRecordedTemp.size() - cutLength < buffersizebytes) {
									bufferRecordedTempEnd = bufferRecordedTemp.size();
								}
								else {
									bufferRecordedTempEnd = ( bufferRecordedTemp.size() - cutLength );
								}

								// copy the recording without its end
								for (int i = 0; i < bufferRecordedTempEnd; i++) {
									bufferRecorded.add(bufferRecordedTemp.get(i));
								}

								bufferRecordedTemp.clear();

								// play recording
								playAudioRecording(false);													

							}

							// killed
							liveRecording = false;
							// liveRecording is cleared whether or not the capture was replayed,
							// letting the next playAnimation(0) open a new recorder.
							imageViewTalk.setVisibility(ImageView.INVISIBLE);


						} // run 
					});

				};
			};

			// start thread
			threadRecording.start();
		}
	}
	
	/**
	 * Calls playing in an thread and not in the mainly GUI thread. 
	 * Make new audio track instance in stream mode, length of the previous recorded sample buffer.
	 * Set to stereo playback with maximum volume.
	 * Writes the sample as data to the AudioTrack stream.
	 * Method to play the audio buffer sample. Return to idle after playback of audio clip.
	 * 
	 * @param playLastBufferRecorded Used in boolean playLastBufferRecorded for rhythm.
	 * 	 true:		Plays the previous recording sample. 
	 *   false: 	Plays the new recording sample just made.
	 */
	public void playAudioRecording(final boolean playLastBufferRecorded) {
		
		// STATUS_PLAYING makes the capture loop discard input and keeps the idle timer from
		// starting listening or an idle break until onMarkerReached sets STATUS_IDLE.
		status = STATUS_PLAYING;
		// killPlaying is reset here and set by stopPlaying. The worker checks it before starting
		// the animation and again before writing audio, so a stop that arrives first suppresses
		// both.
		killPlaying = false;
		final Handler handler = new Handler();

		// Copying and streaming run on a worker thread because AudioTrack.write in stream mode
		// blocks until all samples are queued.
		final Thread threadPlaying = new Thread() {

			public void run() {

				// start animation
				handler.post(new Runnable() {

					public void run() {

						if (killPlaying == false) {
							// Layout animation 4 is shown during the replay and loops, because
							// status is not STATUS_ANIMATION.
							playLayoutAnimation(4);
						}
					}
				});				

				ArrayList<Short> bufferRecordedTmp;

				// what buffer to use
				if (playLastBufferRecorded == true) {

					// same buffer
					bufferRecordedTmp = (ArrayList<Short>) lastBufferRecorded.clone();

				}
				else {

					// new buffer, info for same buffer later
					bufferRecordedTmp = (ArrayList<Short>) bufferRecorded.clone();							

					// A fresh recording also becomes lastBufferRecorded, which playAnimation(-1)
					// may replay later during idle breaks.
					lastBufferRecorded.clear();
					lastBufferRecorded = (ArrayList<Short>) bufferRecorded.clone();					

				}

				// kill recording array
				bufferRecorded.clear();

				// always write buffer sample to track
				final short[] bufferRecordedMethod = new short[bufferRecordedTmp.size()];

				// write stream to method field
				for(int i = 0; i < bufferRecordedTmp.size(); i++) {
					try	{
						// The list of Short values is unboxed into a plain array because
						// AudioTrack.write takes a short array.
						bufferRecordedMethod[i] = bufferRecordedTmp.get(i);
					}
					catch(java.lang.ArrayIndexOutOfBoundsException ex) {
					}
				}		

				bufferRecordedTmp.clear();

				// start audio playback
				int buffersize = AudioTrack.getMinBufferSize(11025,
						AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT);				

				// release the track of the previous playback
				if (audioTrack != null) {
					// Each replay creates its own AudioTrack, so the previous track is released
					// before the new one is built.
					audioTrack.release();
				}

				// The clip was recorded at 8000 Hz but is played at 11025 Hz, so it sounds higher
				// and runs about 1.38 times faster; a 25-second capture lasts about 18 seconds.
				audioTrack = new AudioTrack(
						// Params: streamType, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes, "modeStream or modeStatic"
						AudioManager.STREAM_MUSIC,
						11025,
						CHANNEL_CONFIGURATION, 
						AudioFormat.ENCODING_PCM_16BIT, 
						buffersize,
						AudioTrack.MODE_STREAM
				);

				// maximum volume
				audioTrack.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());

				// The marker is set at the clip's sample count so onMarkerReached fires after the
				// last sample; for mono 16-bit audio one frame is one short.
				audioTrack.setNotificationMarkerPosition(bufferRecordedMethod.length);

				audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {

					public void	onMarkerReached(AudioTrack track) {

						// flush playback data from buffer end to return to idle
						track.flush();
						// After a replay the next idle break is scheduled 4.5 to 6 seconds ahead,
						// picked at random from ANIMATION_DELAY; until then the idle timer keeps
						// listening.
						lastAnimationBreak = System.currentTimeMillis() + ANIMATION_DELAY[new Random().nextInt(ANIMATION_DELAY.length)];
						status = STATUS_IDLE;

					}

					public void	onPeriodicNotification(AudioTrack track){}

				});

				if (killPlaying == false) {

					// stream mode write blocks till all data is written

					audioTrack.play();


					// In stream mode this write holds the worker until every sample is queued,
					// which is why it runs off the UI thread.
					audioTrack.write(

							// Params:  writeData, offsetInShorts, sizeInShorts
							bufferRecordedMethod, 
							0, 
							bufferRecordedMethod.length

					);

				}


			}
		};

		threadPlaying.start();

	}

	/**
	 * Method to init the animation.
	 * 
	 * After animation return to idle and start recording again.
	 * Default algo for animation if no param of animation available.
	 *
	 * @param animation The animation to play: 0 listening, negative for a random idle animation, else the animation id. 
	 */
	public void playAnimation(int animation) {
		
		// listening animation
		if (animation == 0) {
			
			// recording phase
			status = STATUS_ANIMATION_IDLE;

			// recording started triggers the idle animation
			if (liveRecording == false) {
				// Listening sets STATUS_ANIMATION_IDLE, which the idle timer still treats as idle
				// for breaks but does not re-trigger. A recorder is started only if none is live,
				// and layout animation 0 is started below like any other.
				startAudioRecording();
			}				
			
		}
		else {
			
			// active animation
			status = STATUS_ANIMATION;
			
			// animation playing triggers killrecording
			stopRecording();
			
			// autoplay, plays recording from idle status
			if (animation < 0) {	
				
				// random idle animation
				animation = Options.ANIMATION_IDLE[new Random().nextInt(Options.ANIMATION_IDLE.length)];									
				
				// For an idle break with a previous recording, there is a one-in-two chance the
				// old clip is replayed instead of the randomly chosen idle animation; in that case
				// no layout animation or sound is started here.
				if (lastBufferRecorded.size() > 0 && new Random().nextInt(2) == 0) {
					// play last recording
					this.playAudioRecording(true);					
					// no play animation
					return;
				}
				
			}

		}
		
		// run animation in background thread
		playLayoutAnimation(animation);
		
		// extended animation 
		if (animation == -9) {

			// The extended case plays a random sound from soundFileExtended, the e<n> raw
			// resources, through a MediaPlayer on a worker thread instead of the SoundPool.
			final Thread threadPlaying = new Thread() {

				public void run() {

					// free mediaplayer
					final MediaPlayer mediaPlayerOld = mediaPlayer;
					// The running player is stopped and its reference is kept in mediaPlayerOld,
					// so it can be released once the field holds the new player.
					if (mediaPlayer != null && mediaPlayer.isPlaying()) {
						mediaPlayer.stop();					
					}
					
					// load mediaplayer with a random sound file from the extended pool
					mediaPlayer = MediaPlayer.create(
							getBaseContext(), 
							soundFileExtended.get(new Random().nextInt(soundFileExtended.size()))
					);

					// release the replaced mediaplayer
					if (mediaPlayerOld != null) {
						mediaPlayerOld.release();
					}

					// create returns a prepared player: start the sound
					mediaPlayer.start();
					
					// Completion pushes animationShowPosition to 999, past any frame count, so the
					// next frame-timer tick treats the animation as finished; reset then returns
					// the player to its idle state.
					mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						public void onCompletion(MediaPlayer mp) {	

							animationShowPosition 	= 999;
							// kill animation
							mp.reset();		

						}
					});					

				}
			};

			threadPlaying.start();
		}
		// use soundpool
		else if (soundFile.get(animation) > -1) {
			
			// soundFile holds one entry per animation index, built in onCreate, so the index picks
			// that animation's SoundPool id; -1 means the animation has no sound.
			final int animationSound = animation;
			
			final Thread threadPlaying = new Thread() {

				public void run() {	
					
					// streamId is kept so stopAnimation and the end of the frame timer can stop
					// this sound; the pool was created for one stream at a time.
					streamId = soundPool.play(
						// load values from array sounds								
						soundFile.get(animationSound),						
						1.0f, // left volume
						1.0f, // right volume
						// priority
						1,
						// loop
						0, // 0 - play once
						// rate
						1.0f  // 1.0 - normal playback rate
					);
				 
				}
			};

			threadPlaying.start();

		}		

	}


	/**
	 * Run timer to show the animation frames on the layout.
	 * Checks if status wants to interrupt animation playing.
	 * @param animation The animation to play or display on the layout.
	 */
	public void playLayoutAnimation(final int animation) {
		
		// stop old timer
		if (timer[3] != null) {
			// Only one frame timer runs at a time: the old one is cancelled before a new animation
			// starts at frame 0.
			timer[3].cancel();
		}
		
		// restart at first frame
		animationShow 			= animation;
		animationShowPosition 	= 0;
		animatonRun 			= true;	

		final Handler handler = new Handler();

		// start frame timer
		timer[3] = new Timer();
		// Frames advance every 150 ms from a first tick with no delay; the TimerTask posts to a
		// UI-thread handler because the ImageView may only be changed there.
		timer[3].schedule(	

				new TimerTask() {

					public void run() { 

						handler.post(new Runnable() {

							// Example: a 10-frame animation shows for 1.5 s. On the tick after the
							// tenth frame the position returns to 0; if status is still
							// STATUS_ANIMATION the animation ends, otherwise it loops.
							public void run() {

								// end of the frames of the animation reached
								if (animationShowPosition >= animationPool.get(animationShow).size()) {

									// restart with first frame
									animationShowPosition = 0;

									// not interrupted by recording set idle
									if (status == STATUS_ANIMATION) {

										// piano animations
										if (animationShow >= 11 && animationShow < 25) {
											
											// show listening animation
											playLayoutAnimation(0);											
											
										}
										else {
											
											// return to idle status and recording after end of animation
											lastAnimationBreak = System.currentTimeMillis() + ANIMATION_DELAY[new Random().nextInt(ANIMATION_DELAY.length)];
											// Reached for non-piano animations, and for the
											// animation 0 a piano animation handed over to, since
											// status is then still STATUS_ANIMATION. The idle
											// timer starts listening at once, and the next idle
											// break comes 4.5 to 6 s later.
											status = STATUS_IDLE;

											// kill stream
											soundPool.stop(streamId);	

											// Cancelling from inside the task stops further ticks,
											// and animatonRun false keeps this last tick from
											// drawing a frame.
											timer[3].cancel();

											animatonRun = false;
											
										}
										

									}
								}

								// Frames are drawn only while animatonRun is true; each tick shows
								// the frame at animationShowPosition and advances it.
								if (animatonRun) {
									try {
										// show next frame
										imageViewAnimation.setImageResource(animationPool.get(animationShow).get(animationShowPosition++));
									}
									// out of bounds exception/skipping no ui update
									catch(ArrayIndexOutOfBoundsException ex) {
										// end of run
									}
								}
							}
						});
					}   
				}, 0, ANIMATION_INTERVAL 
		);

		// check if vibrator is in settings
		if (setVibration) {
			// Vibration patterns are looked up by the same animation index, and a repeat index of
			// -1 plays a pattern once. This also runs for listening (0), the recording trigger (1)
			// and replay (4).
			vibrator.vibrate(Options.VIBRATOR_POOL[animation],-1);
		}
	}
	
	/** 
	 * Kills recording by destroying all references related to it.
	 * Macro is called by events: Activity stop, animation start, start recording.
	 */
	public void stopRecording() {
			
			// Only flags are set. The capture thread sees isRecording false at its next block and
			// exits, and killRecording makes its UI-side handler drop the capture instead of
			// replaying it; that handler also stops the recorder.
			killRecording 	= true;
			isRecording 	= false;
			liveRecording 	= false;
	
	}
	
	/** 
	 * Kills mediaplayer to quit by destroying all playback.
	 * Macro is called by events: audio recording, animation start.
	 */
	public void stopPlaying() {
			
			// killPlaying stops a replay worker that has not yet started its track; a track
			// already playing is stopped and flushed below.
			killPlaying = true;
			
			// kill new extended sound playback
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				mediaPlayer.stop();		
			}
			
			if (audioTrack != null) {

				// stop throws IllegalStateException on a track that was never initialized; it is
				// ignored so the flush still runs.
				try {
					audioTrack.stop();
				}
				catch(IllegalStateException ex) {
					// no track can stop playing
				} 
				
				audioTrack.flush();
			}
			
				
	}	
	
	
	/** 
	 * Kills animation by destroying all references related to it.
	 * Macro is called by events: Activity stop, animation start, start recording.
	 */
	public void stopAnimation() {
			
			// kill sound
			soundPool.stop(streamId);  						
			// kill vibration
			vibrator.cancel();
			
			// The frame timer is cancelled but status is left unchanged; the caller sets it, as
			// playAnimation does right after a touch.
			if (timer[3] != null) { 
				// kill animation timer
				timer[3].cancel();
			}
	
	}

	/**
	 * onCreate
	 * 
	 * Creates main GUI with all required members and items to proceed.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// --- set layout XML for OnCreate Event ---
		setContentView(R.layout.main);		

		// --- set all items of layout XML e.g. arrays of ImageViews ---	
		// --- Action ViewTouch ---
		for (int i = 1; i < 99; i++) {

			// Ids ViewMainTouch1, ViewMainTouch2 and onward are looked up by name until the first
			// missing one, since getIdentifier returns 0 for an unknown name; up to 98 touch areas
			// are found this way.
			final int viewId = getResources().getIdentifier("ViewMainTouch"+i, "id", getPackageName());

			// actable touch view found
			if (viewId>0) {

				viewTouch.add(findViewById(viewId));

			}
			else {
				break;
			}
		}			

		// --- Action ViewTouchIcons ---
		imageViewTouchIcon[0]	= (ImageView) findViewById(R.id.ImageViewMainTouchIcon1);
		imageViewTouchIcon[1]	= (ImageView) findViewById(R.id.ImageViewMainTouchIcon2);
		imageViewTouchIcon[2]	= (ImageView) findViewById(R.id.ImageViewMainTouchIcon3);
		imageViewTouchIcon[3]	= (ImageView) findViewById(R.id.ImageViewMainTouchIcon4);
		imageViewTouchIcon[4]	= (ImageView) findViewById(R.id.ImageViewMainTouchIcon5);

		// --- GUI ---
		imageViewAnimation		= (ImageView) findViewById(R.id.ImageViewMainAnimation);
		imageViewTalk			= (ImageView) findViewById(R.id.ImageViewMainTalk);

		// AdBox	
		imageViewAdIntern		= (ImageView) findViewById(R.id.ImageViewMainAdIntern);

		// Preference and nonads button
		imageView[0]			= (ImageView) findViewById(R.id.ImageViewMainPreferences);
		imageView[1]			= (ImageView) findViewById(R.id.ImageViewMainNoAds);

		// --- Game ---		
		imageViewPiano			= (ImageView) findViewById(R.id.ImageViewMainPiano);
		linearLayoutPiano 		= (LinearLayout) findViewById(R.id.LinearLayoutMainPiano);

		// Action Piano keys
		viewPiano[0]  = findViewById(R.id.ViewMainPiano1_1);
		viewPiano[1]  = findViewById(R.id.ViewMainPiano1_2);
		viewPiano[2]  = findViewById(R.id.ViewMainPiano1_3);
		viewPiano[3]  = findViewById(R.id.ViewMainPiano1_4);
		viewPiano[4]  = findViewById(R.id.ViewMainPiano1_5);
		viewPiano[5]  = findViewById(R.id.ViewMainPiano1_6);
		viewPiano[6]  = findViewById(R.id.ViewMainPiano1_7);
		viewPiano[7]  = findViewById(R.id.ViewMainPiano1_8);

		// Array order does not affect behaviour: every key gets the same listener, which
		// dispatches on the view id.
		viewPiano[8]  = findViewById(R.id.ViewMainPiano2_3);
		viewPiano[9]  = findViewById(R.id.ViewMainPiano2_4);
		viewPiano[10] = findViewById(R.id.ViewMainPiano2_6);
		viewPiano[11] = findViewById(R.id.ViewMainPiano2_7);
		viewPiano[12] = findViewById(R.id.ViewMainPiano2_12);
		viewPiano[13] = findViewById(R.id.ViewMainPiano2_13);
		viewPiano[14] = findViewById(R.id.ViewMainPiano2_15);
		viewPiano[15] = findViewById(R.id.ViewMainPiano2_16);
		viewPiano[16] = findViewById(R.id.ViewMainPiano2_18);
		viewPiano[17] = findViewById(R.id.ViewMainPiano2_19);
		viewPiano[18] = findViewById(R.id.ViewMainPiano2_23);
		viewPiano[19] = findViewById(R.id.ViewMainPiano2_24);

		imageViewGameReaction 	= (ImageView) findViewById(R.id.ImageViewMainGameReaction);

		// --- hold awake options ---
		// keep screen from sleeping while talking
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE); 
		// The wake lock is only created here; onStart acquires it and onStop releases it, keeping
		// the screen bright while the activity is visible.
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "tag"); 		
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		// --- Starting preferences ---		
		preferences 	= getSharedPreferences(getPackageName()+"_preferences",Context.MODE_PRIVATE);
		// paramUrl carries the user parameters appended to each ad page request in onStart.
		paramUrl 		= UserInfos.UserParams(this);
		
		// application name for the ad urls
		appNameUrl = getString(R.string.app_name).toLowerCase().replaceAll("[^a-z0-9]", "");
		
		// --- sound pool for parallel sounds effects ---
		soundPool = new SoundPool(
				// params: maxStreams, streamType, srcQuality
				1,
				AudioManager.STREAM_MUSIC,
				100		
		);	

		/** 
		 * Preload sounds and images.
		 * --- root images and sounds name number ---
		 */
		for (int i = 0; i < 30; i++) {

			// --- animation ---
			final ArrayList<Integer> animationPoolChild 	= new ArrayList<Integer>();

			/** Fill the animation array with the frames of animation i. */
			for (int k = 0; k < 999; k++) {

				// --- root image number list = animation ---
				final int resIdImage = getResources().getIdentifier("a"+i+"_"+k, "drawable", getPackageName());

				// action animation found
				if (resIdImage>0) {

					// add pic to animationpool on animation position k
					animationPoolChild.add(resIdImage);

				}
				else {
					// Frames a<i>_0, a<i>_1 and onward are collected until the first gap. An
					// animation with no frames yields an empty list, which still keeps later
					// indices aligned with soundFile.
					break;
				}
			}

			// add animation position i to pooldictionary
			animationPool.add(i,animationPoolChild);

			// --- sound ---
			// --- root sound number list = sound for each animation ---
			final int resIdSound = getResources().getIdentifier("a"+i, "raw", getPackageName());

			// sound found
			if (resIdSound>0) {

				// animation and sound found
				soundFile.add(soundPool.load(
					// Params: context, resId, priority
					Main.this,
					resIdSound,
					1
				));

			}
			// sound not existing
			else {
				// animation without any sound
				soundFile.add(-1);
			}


		}		

		// --- Preload additional sounds for randoming ---
		for (int i = 0; i < 99; i++) {

			// --- root sound = extended sounds ---
			final int resIdSound = getResources().getIdentifier("e"+i, "raw", getPackageName());

			// sound found
			if (resIdSound>0) {

				// add sound position i to pooldictionary
				soundFileExtended.add(resIdSound);
			} 
			// sound not existing, end array
			else {
				// Extended sounds e0, e1 and onward stop at the first missing number, so the list
				// holds a gap-free run that playAnimation picks from at random.
				break;
			}
		} // for
		
		// ---  listen to touch from imageviewicons ---
		for (ImageView iView : imageViewTouchIcon) {
			// Icons, touch areas and piano keys all share MyOnTouchListener, which reads the view
			// id to choose the animation.
			iView.setOnTouchListener(new MyOnTouchListener());
		}		

		// ---  listen to touch from button ---
		for (View v : viewTouch) {
			v.setOnTouchListener(new MyOnTouchListener());
		}		

		for (View v : viewPiano) {
			v.setOnTouchListener(new MyOnTouchListener());
		}

		// ---  listen to touch from button ---
		for (ImageView iView : imageView) {
			// Both function buttons share one click listener that switches on the view id; while
			// the piano is open every press is ignored.
			iView.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					// piano open
					if (isPianoAvailable) {
						// ignore press
					}
					else {

						// choose button
						switch(v.getId()) {

						case R.id.ImageViewMainPreferences:						
							startActivity(new Intent(v.getContext(), UserPreferences.class));
							break;

						case R.id.ImageViewMainNoAds:
							// activity call market
							final AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
							builder.setIcon(R.drawable.icon);
							builder.setTitle(R.string.noads_title);
							builder.setMessage(R.string.noads_text);
							builder.setPositiveButton(R.string.all_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {								

									startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.app.adfree")));

								}
							});
							// A null listener on the negative button only dismisses the dialog.
							builder.setNegativeButton(R.string.all_cancel, null);
							builder.create().show();										
							break;				

						} // switch
					} // if
				}
			}); // set
		} // foreach		

		// start main gui 1
		if (preferences.getBoolean(PREFERENCES_INFO_SHOW, true)) {

			// The info screen is shown on the first launch only: the flag is written false right
			// after, and onStart also writes it false when it stores the default settings.
			final Intent intent = new Intent(Main.this, Info.class);
			// Activity not kept in history
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);		
			startActivity(intent);

			// Saving
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(PREFERENCES_INFO_SHOW, false);
			editor.commit();
		}

		// --- volume ---
		AudioManager audiomanager = (AudioManager) getSystemService(AUDIO_SERVICE);
		// raise volume to at least 80% if no preference set
		int volumePreference = Integer.valueOf(preferences.getString(PREFERENCES_VOLUME, "-1"));

		// A stored volume of -1, also used when none is stored, means automatic: the music stream
		// is raised to 80 % of its maximum if it is lower, and never lowered.
		if (volumePreference == -1) {

			int volume = audiomanager.getStreamVolume(AudioManager.STREAM_MUSIC);

			// Integer division: a maximum of 15 gives 12, and a maximum of 7 gives 560 / 100 = 5.
			int v80 = (80 * audiomanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) / 100;

			if (volume < v80) {
				audiomanager.setStreamVolume(AudioManager.STREAM_MUSIC, v80, AudioManager.FLAG_PLAY_SOUND);
			}
		}
		else {
			// user preferences
			audiomanager.setStreamVolume(AudioManager.STREAM_MUSIC, volumePreference, AudioManager.FLAG_PLAY_SOUND);	
		}
		
		// intern ads miniads slider
		imageViewAdIntern.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// piano open
				if (isPianoAvailable) {
					// ignore press
				}
				else {
					// The index is copied when the image is tapped, so the dialog and its link
					// refer to the ad shown at that moment even if the rotation timer moves on
					// while the dialog is open.
					final int adInternId = adInternShower;

					final AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
					builder.setMessage(
							String.format(getString(R.string.ad_intern_dialog_title), Options.AD_INTERN_TITLE[adInternId])
					)
					.setCancelable(true)
					.setPositiveButton(getString(R.string.all_yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Options.AD_INTERN_LINK[adInternId])));

						}
					})
					.setNegativeButton(getString(R.string.all_no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					final AlertDialog alert = builder.create();
					alert.show();				
				}									
			}
		});

		// --- piano symbol open animation ---
		animationPiano[0] = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
		animationPiano[1] = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);

		// spring animation
		imageViewPiano.setOnClickListener(new View.OnClickListener() {	

			public void onClick(View v) {

				// Toggling the flag opens or closes the piano and, through the checks in the other
				// click listeners, blocks the function buttons and the in-app ad while it is open.
				isPianoAvailable = !isPianoAvailable;
				refreshPiano();

			}
		});
		
		linearLayoutAd = (LinearLayout) findViewById(R.id.LinearLayoutMainAd);
		
		webViewAd =  (WebView) findViewById(R.id.WebViewMainAd);
		// LinkWebViewClient decides which links stay in the view and switches between web ad and
		// banner; JavaScript is enabled for the ad page.
		webViewAd.setWebViewClient(new LinkWebViewClient());
		webViewAd.getSettings().setJavaScriptEnabled(true);	
		webViewAd.setBackgroundColor(Color.TRANSPARENT);
		
		adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");

		// Add the adView to it
		linearLayoutAd.addView(adView);

		// Initiate a generic request to load it with an ad
		adView.loadAd(new AdRequest());
		
		// open reaction game
		this.imageViewGameReaction.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
								
				// Opens the reaction game activity Level on top of this one; onStop then halts
				// recording and timers until the user returns.
				startActivity(new Intent(v.getContext(), Level.class) );	
								
			}
		});
		
	}

	/**
	 * onStart shows the idle animation. Waits for first user action.
	 * Start idle animation and recorder.
	 */
	@Override
	public void onStart() {

		super.onStart();

		// set standard animation image
		imageViewAnimation.setImageResource(R.drawable.a0_0);

		// set start of animation
		lastAnimationBreak = System.currentTimeMillis() + ANIMATION_DELAY[new Random().nextInt(ANIMATION_DELAY.length)];
		// Setting lastAnimationTouch to now lets the first touch act immediately.
		lastAnimationTouch = System.currentTimeMillis();		

		// --- Check amplitude settings ---
		amplitudeLimit 		= Integer.valueOf(preferences.getString(PREFERENCES_VOICE_SENSITY, "-9"));
		// Both settings are stored as strings and parsed here; a missing VoiceSensity yields -9, a
		// missing VoiceListen -1.
		amplitudeChecks 	= Integer.valueOf(preferences.getString(PREFERENCES_VOICE_LISTEN, "-1"));
		adInternShow	 	= preferences.getBoolean(PREFERENCES_ADINTERN_SHOW, true);
		setVibration 		= preferences.getBoolean(PREFERENCES_VIBRATION_SET, true);
		
		// init rec with standard value
		if (amplitudeLimit == AMPLITUDE_DEFAULT - 8) {
			
			// standard from options
			amplitudeLimit 		= AMPLITUDE_DEFAULT;
			// if value is set to default, everything is auto
			amplitudeChecks 	= AMPLITUDE_CHECKS;
			
			// Saving
			SharedPreferences.Editor editor = preferences.edit();
			// Reached when no sensitivity was stored, since -1 - 8 = -9 matches the default above.
			// The limit becomes -1 (automatic) with 4 checks, and all settings, with the info
			// screen marked seen, are written so later starts find them.
			editor.putString(PREFERENCES_VOICE_SENSITY, String.valueOf(amplitudeLimit));
			editor.putString(PREFERENCES_VOICE_LISTEN, String.valueOf(amplitudeChecks));	
			editor.putBoolean(PREFERENCES_ADINTERN_SHOW, adInternShow);	
			editor.putBoolean(PREFERENCES_VIBRATION_SET, setVibration);	
			editor.putBoolean(PREFERENCES_INFO_SHOW, false);			
			editor.commit();			

		}	
		
		// automatic sensity takes the amplitude from the intent
		if (amplitudeLimit == AMPLITUDE_DEFAULT) {
			// Automatic sensitivity takes the limit from the launching intent's auto extra, or
			// 10000 when the intent has none, so a stored -1 never reaches the capture loop.
			amplitudeLimit 		= getIntent().getIntExtra(INTENT_EXTRA_AUTO, AMPLITUDE_MEDIUM);	
		}
		
		// Acquired on every start and released in onStop, so the two calls stay paired.
		wakeLock.acquire();
		// STATUS_IDLE with a break 4.5 to 6 s away means the first timer ticks start listening
		// rather than an idle animation.
		status = STATUS_IDLE;
		
		// free
		lastBufferRecorded.clear();
 
		// Cleared so the first listening tick opens a new recorder after onStop released the old
		// one.
		liveRecording = false;

		// start animation idle handler		
		final Handler handler = new Handler();

		// start timer
		timer[0] = new Timer();
		// Idle loop: after 500 ms and then every 150 ms, an idle or listening state triggers the
		// idle break once lastAnimationBreak has passed; otherwise, only from STATUS_IDLE, it
		// starts listening. Other states are left to finish on their own.
		timer[0].schedule(	

				new TimerTask() {

					public void run() { 

						handler.post(new Runnable() {

							public void run() {
								
								if (status == STATUS_IDLE || status == STATUS_ANIMATION_IDLE) {								
							
									// animation break reached: idle animation
									if (System.currentTimeMillis() > lastAnimationBreak) {
	
										// break animation -1 condition
										playAnimation(-1);
										
									}
									
									// no animation break: listening animation
									else if (status == STATUS_IDLE) {
										
										// status listening
										playAnimation(0);
										
									}
									
								}
							}
						});
					}   
				}, ANIMATION_STARTUP_WAIT, ANIMATION_INTERVAL
		);
		
		// handler runAd / check for new ads
		final Handler handlerLoad = new Handler();

		// start timer
		timer[1] = new Timer();
		// The ad page loads at once and then every 30 s. runLoad is set true before each load so
		// LinkWebViewClient may show the result, and the WebView stays hidden until a page
		// finishes.
		timer[1].schedule(	

				new TimerTask() {

					public void run() { 

						handlerLoad.post(new Runnable() {

							public void run() {

								// load ad page in webview
								runLoad = true;
								
								webViewAd.setVisibility(WebView.GONE);
							
								// The current time in milliseconds is appended so each request url
								// differs from the last.
								webViewAd.loadUrl("https://"+appNameUrl+".android.ads.example/android/ad/talking/ad_top.pl?"+paramUrl+"&"+System.currentTimeMillis());
						
							
							}
						});
					}   
				}, 0, AD_INTERVAL
		);
		
		// Advertising
		if (adInternShow) {
					
			// Init the counter of intern ads.		
			adInternShower 		= -1;
			
			// adInternShower starts at -1 so the first tick advances it to 0.
			adInternShowTotal 	= 0;
			
			imageViewAdIntern.setVisibility(ImageView.GONE);
			
			final Handler handlerAdIntern = new Handler();

			// start timer for intern ads
			timer[2] = new Timer();
			// The rotation shows a new in-app ad image 7 s after start and then every 20 s.
			timer[2].schedule(	

				new TimerTask() {

					public void run() { 

						handlerAdIntern.post(new Runnable() {

							public void run() {

								adInternShower++;								

								// Wrapping past the last image counts one complete cycle in
								// adInternShowTotal.
								if (adInternShower >= Options.AD_INTERN_POOL.length) {
									
									adInternShower = 0;
									
									adInternShowTotal++;
									
								}
								
								// prevent from showing an advertising of yourself
								if (Options.AD_INTERN_LINK[adInternShower].endsWith(getPackageName())) {
									
									// An ad whose link ends with this app's package name is passed
									// over by one step, with the same wrap and cycle count.
									adInternShower++;								

									if (adInternShower >= Options.AD_INTERN_POOL.length) {
										
										adInternShower = 0;
										
										adInternShowTotal++;
										
									}									
									
								}

								// array finish, => 2 iterations
								if (adInternShowTotal < 2) {
									// show ad

									// load ad
									imageViewAdIntern.setImageResource(Options.AD_INTERN_POOL[adInternShower]);							
									
									imageViewAdIntern.setVisibility(ImageView.VISIBLE);
									
								}
								else {
									// Example with three images and none skipped: the ticks show
									// 0, 1, 2, 0, 1, 2, and the seventh tick wraps to a total of
									// 2, hides the view and cancels the timer, ending the rotation
									// until the next onStart.
									imageViewAdIntern.setVisibility(ImageView.GONE);
									
									// cancel timer
									timer[2].cancel();
									
								}
							}
						});
					}   
				}, AD_INTERN_STARTUP_WAIT, 20000 // 20 sec interval
			);
			
		}
		else {
			imageViewAdIntern.setVisibility(ImageView.GONE);
		}
		
	}
	
	/**
	 * onStop releases recording, playback and timers.
	 * Stop Animation and reset wakeLock.
	 */
	@Override
	public void onStop() {

		super.onStop();
		
		// Animation, recording and playback are halted first. The audio objects are then released
		// and every timer cancelled, so onStart must create new timers.
		stopAnimation();
		stopRecording();
		stopPlaying();
		if (audioRecord != null) {
			audioRecord.release();
		}
		if (audioTrack != null) {
			audioTrack.release();
		}
		
		for (Timer t : timer) {
			if (t != null) {
				t.cancel();
			}
		}
		
		// Releases the lock taken in onStart.
		wakeLock.release();

	}
	
	/**
	 * onDestroy.
	 * 
	 * Releases SoundPool.
	 * Release mediaplayer.
	 * Shows AppConnect offers.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// --- release sound pool ---
		soundPool.release();
		
		// The offer calls run only when a MediaPlayer was created, that is after an extended sound
		// has played at least once in this activity.
		if (mediaPlayer != null) {
			mediaPlayer.release();	
			
			// show offers
			AppConnect.getInstance(this).showOffers(this);
			
			// Get AppConnect push advertising
			AppConnect.getInstance(this).getPushAd();
			
		}	
		
	}	
	
	/**
	 * refreshPiano animation to animate piano.
	 * 
	 */
	public void refreshPiano () {
		
		// The icon shows the opposite state, offering to close while the piano is open; when
		// closing, the slide-out starts before the layout is set GONE.
		if (isPianoAvailable){
			
			imageViewPiano.setImageResource(R.drawable.icon_piano_off);
			linearLayoutPiano.setVisibility(LinearLayout.VISIBLE);
			// Slides the key layout in from the bottom once it is visible.
			linearLayoutPiano.startAnimation(animationPiano[0]);

		}
		else {
			imageViewPiano.setImageResource(R.drawable.icon_piano_on);
			linearLayoutPiano.startAnimation(animationPiano[1]);
			linearLayoutPiano.setVisibility(LinearLayout.GONE);
		}
		
	}
	
	/**
	 * onCreateOptionsMenu
	 * 
	 * Creates the menu button for the options menu. Activated by pressing KEYCODE_MENU. 
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main, menu);
		return true;
	}
	
	/**
	 * onOptionsItemSelected
	 * 
	 * Handles the three menu items. They go to preference menu, to show the info screen and 
	 * to show more apps in the market. 
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// okselected becomes false only for items not handled here, so unknown items report
		// unhandled.
		boolean okselected = true;
		Intent intent = null;

		switch (item.getItemId()) {


		case R.id.menu_preferences:
			// PreferenceActivity
			intent = new Intent(this, UserPreferences.class);			
			startActivity(intent);			
			break;

		case R.id.menu_info:
			intent = new Intent(this,Info.class);
			// Activity not kept in history
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
			break;	

		case R.id.menu_more:
			// open market extern
			intent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://search?q=pub:\"Sample Studio\""));
			// NEW_TASK opens the store in its own task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			break;					

		default:			
			okselected = false;
		}

		return okselected;

	}	

}
