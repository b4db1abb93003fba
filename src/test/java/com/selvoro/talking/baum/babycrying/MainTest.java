/*
 * Drives Main under Robolectric: first start, touch areas, piano, voice recording and playback,
 * settings, volume, intern ads, ad banner and menu. The microphone source is replaced per
 * AudioRecord. Each recorder gives two silent reads, three reads at the level in voice, then
 * silence, so the tests can count how many samples Main records and plays. run and animation read
 * the shown frame's resource name to learn which animation plays. field and setField reach Main's
 * private state by reflection, so renaming those fields breaks these tests.
 */
package com.selvoro.talking.baum.babycrying;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.selvoro.talking.baum.babycrying.Screens.idle;
import static com.selvoro.talking.baum.babycrying.Screens.image;
import static com.selvoro.talking.baum.babycrying.Screens.intent;
import static com.selvoro.talking.baum.babycrying.Screens.sleep;
import static com.selvoro.talking.baum.babycrying.Screens.stopAll;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.SoundPool;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selvoro.game.reaction.Level;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	/** Samples a read of the microphone gives: Main reads its minimum buffer size in bytes as shorts. */
	static final int B = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);

	/** Level of the voice in reads 2 to 4 of each recorder (3 B samples), silence otherwise; 0 for none. */
	static volatile int voice;

	/**
	 * Read counts per recorder, keyed by identity, so a new AudioRecord starts again at read 0.
	 */
	private final Map<AudioRecord, int[]> reads = new IdentityHashMap<AudioRecord, int[]>();

	@Before
	public void microphone() {
		// Reset per test because the field is static.
		voice = 0;
		ShadowAudioRecord.setSourceProvider(record -> {
			final int[] count;
			// Locked because the provider may be called off the test thread while the map is in
			// use.
			synchronized (reads) {
				count = reads.computeIfAbsent(record, r -> new int[1]);
			}
			return new ShadowAudioRecord.AudioRecordSource() {
				@Override
				public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
					// Paces each read at about 20 ms so that Main's timers advance between reads.
					sleep(20);
					int n = count[0]++;
					for (int i = 0; i < size; i++)
						data[offset + i] = (short) ((n >= 2 && n < 5) ? voice : 0);
					return size;
				}
			};
		});
	}

	@After
	public void stop() {
		stopAll();
		ShadowAudioRecord.clearSource();
	}

	/** Lets the timers run for ms, handling what they post; the animations shown meanwhile, one a change. */
	static List<Integer> run(Main main, long ms) {
		List<Integer> shown = new ArrayList<Integer>();
		// Loops on real time, idling 10 ms each pass. The list keeps one entry per change, so
		// frames of 9, 9, 0 give [9, 0].
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
			idle(10);
			int animation = animation(main);
			if (shown.isEmpty() || shown.get(shown.size() - 1) != animation)
				shown.add(animation);
		}
		return shown;
	}

	/** The animation of the frame shown, from its name a{N}_{k}. */
	static int animation(Main main) {
		// A name such as a9_3 gives 9. A name of another shape makes parseInt throw.
		return Integer.parseInt(frame(main).replaceAll("a(\\d+)_\\d+", "$1"));
	}

	static String frame(Main main) {
		ImageView view = main.findViewById(R.id.ImageViewMainAnimation);
		return main.getResources().getResourceEntryName(image(view));
	}

	static void touch(View view) {
		Screens.touch(view, MotionEvent.ACTION_DOWN);
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object object, String name) throws Exception {
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(object);
	}

	static void setField(Object object, String name, Object value) throws Exception {
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(object, value);
	}

	static SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static Main start() {
		return start(intent(Main.class));
	}

	static Main start(Intent intent) {
		return Screens.start(Main.class, intent);
	}

	@Test
	public void firstStartListensOpensInfoOnceAndPlaysAnIdleAnimation() throws Exception {
		Main main = start();
		// The first start opens Info without history, so Info does not stay on the back stack.
		Intent info = shadowOf(main).getNextStartedActivity();
		assertEquals(Info.class.getName(), info.getComponent().getClassName());
		assertTrue((info.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
		SharedPreferences preferences = preferences();
		assertEquals("-1", preferences.getString("VoiceSensity", null));
		assertEquals("4", preferences.getString("VoiceListen", null));
		assertTrue(preferences.getBoolean("AdInternShow", false));
		assertTrue(preferences.getBoolean("VibrationSet", false));
		// ShowInfo is stored as false once Info has opened.
		assertFalse(preferences.getBoolean("ShowInfo", true));

		// the listening animation loops through its frames until the idle break
		List<String> frames = new ArrayList<String>();
		long started = System.currentTimeMillis();
		// Waits up to 8 s for an animation other than 0, keeping each new frame name.
		while (animation(main) == 0 && System.currentTimeMillis() - started < 8000) {
			if (frames.isEmpty() || !frames.get(frames.size() - 1).equals(frame(main)))
				frames.add(frame(main));
			idle(10);
		}
		// The idle break must not come before 4 s.
		assertTrue(System.currentTimeMillis() - started >= 4000);
		assertTrue(frames.size() > 8 && frames.containsAll(List.of("a0_0", "a0_1", "a0_2", "a0_3")));
		int idle = animation(main);
		assertTrue("idle animation " + idle, Arrays.stream(Options.ANIMATION_IDLE).anyMatch(a -> a == idle));
		// Gives the idle animation's sound 100 ms to be played.
		run(main, 100);
		SoundPool soundPool = field(main, "soundPool");
		assertTrue(shadowOf(soundPool).wasResourcePlayed(main.getResources().getIdentifier("a" + idle, "raw", main.getPackageName())));

		// no Info at the next start
		Main next = start();
		// With ShowInfo false, no second Info opens.
		assertNull(shadowOf(next).getNextStartedActivity());
	}

	@Test
	public void touchPlaysTheAnimationItsSoundAndVibrationThenBackToIdle() throws Exception {
		Main main = start();
		// Pairs each view id with the animation number, the sound a{N} and the VIBRATOR_POOL row
		// expected after touching it.
		int[][] touches = {
				{R.id.ImageViewMainTouchIcon1, 28}, {R.id.ImageViewMainTouchIcon2, 25}, {R.id.ImageViewMainTouchIcon3, 27},
				{R.id.ImageViewMainTouchIcon4, 29}, {R.id.ImageViewMainTouchIcon5, 26},
				{R.id.ViewMainTouch1, 2}, {R.id.ViewMainTouch2, 10}, {R.id.ViewMainTouch4, 3}, {R.id.ViewMainTouch5, 7},
				{R.id.ViewMainTouch6, 8}, {R.id.ViewMainTouch7, 5}, {R.id.ViewMainTouch8, 6}, {R.id.ViewMainTouch3, 9}
		};
		SoundPool soundPool = field(main, "soundPool");
		Vibrator vibrator = main.getSystemService(Vibrator.class);
		for (int[] touch : touches) {
			touch(main.findViewById(touch[0]));
			// 80 ms lets the work posted by the touch run.
			run(main, 80);
			assertEquals(touch[1], animation(main));
			assertTrue(shadowOf(soundPool).wasResourcePlayed(main.getResources().getIdentifier("a" + touch[1], "raw", main.getPackageName())));
			assertArrayEquals(Options.VIBRATOR_POOL[touch[1]], shadowOf(vibrator).getPattern());
		}
		// animation 9 has 14 frames of 150 ms, then the baby listens again
		List<Integer> shown = run(main, 2600);
		assertEquals(List.of(9, 0), shown);
	}

	@Test
	public void pianoOpensPlaysItsKeysAndBlocksTheButtons() throws Exception {
		Main main = start();
		ImageView piano = main.findViewById(R.id.ImageViewMainPiano);
		View panel = main.findViewById(R.id.LinearLayoutMainPiano);
		assertEquals(View.GONE, panel.getVisibility());
		// Drains the Info intent so that the check below sees only what the buttons start.
		shadowOf(main).getNextStartedActivity();
		piano.performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		// The icon turns to its off image while the panel is open.
		assertEquals(R.drawable.icon_piano_off, image(piano));
		assertNotNull(panel.getAnimation());

		// Each 1_ view maps to its own animation, while neighbouring 2_ views share one: 2_3 and
		// 2_4 both give 12. Together they cover animations 11 to 24.
		int[][] keys = {
				{R.id.ViewMainPiano1_1, 11}, {R.id.ViewMainPiano2_3, 12}, {R.id.ViewMainPiano2_4, 12}, {R.id.ViewMainPiano1_2, 13},
				{R.id.ViewMainPiano2_6, 14}, {R.id.ViewMainPiano2_7, 14}, {R.id.ViewMainPiano1_3, 15}, {R.id.ViewMainPiano1_4, 16},
				{R.id.ViewMainPiano2_12, 17}, {R.id.ViewMainPiano2_13, 17}, {R.id.ViewMainPiano1_5, 18}, {R.id.ViewMainPiano2_15, 19},
				{R.id.ViewMainPiano2_16, 19}, {R.id.ViewMainPiano1_6, 20}, {R.id.ViewMainPiano2_18, 21}, {R.id.ViewMainPiano2_19, 21},
				{R.id.ViewMainPiano1_7, 22}, {R.id.ViewMainPiano1_8, 23}, {R.id.ViewMainPiano2_23, 24}, {R.id.ViewMainPiano2_24, 24}
		};
		for (int[] key : keys) {
			touch(main.findViewById(key[0]));
			run(main, 70);
			assertEquals(key[1], animation(main));
		}

		main.findViewById(R.id.ImageViewMainPreferences).performClick();
		main.findViewById(R.id.ImageViewMainNoAds).performClick();
		main.findViewById(R.id.ImageViewMainAdIntern).performClick();
		// While the piano is open, the preferences, no-ads and ad buttons start nothing and show
		// no dialog.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		piano.performClick();
		assertEquals(View.GONE, panel.getVisibility());
		assertEquals(R.drawable.icon_piano_on, image(piano));
	}

	/** Starts Main, lets the voice come and the recording end; the samples then played. */
	static List<Short> talk(Intent intent, int level) throws Exception {
		voice = level;
		Main main = start(intent);
		ImageView talk = main.findViewById(R.id.ImageViewMainTalk);
		List<Integer> shown = new ArrayList<Integer>();
		boolean talkShown = false;
		// 100 passes of 20 ms give the recording about 2 s.
		for (int i = 0; i < 100; i++) {
			shown.addAll(run(main, 20));
			// Becomes true if the talk icon was visible before animation 4 appeared, and stays
			// true once set.
			talkShown |= !shown.contains(4) && talk.getVisibility() == View.VISIBLE;
		}
		List<Short> played = null;
		// Without animation 4 the voice was not heard, and null is returned.
		if (shown.contains(4)) {
			// heard (1), then played back with the talk animation (4)
			assertTrue(shown.indexOf(1) >= 0 && shown.indexOf(1) < shown.indexOf(4));
			assertTrue(talkShown);
			assertEquals(View.INVISIBLE, talk.getVisibility());
			AudioTrack track = field(main, "audioTrack");
			assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
			played = field(main, "lastBufferRecorded");
		}
		stopAll();
		return played;
	}

	@Test
	public void talkBackRecordsTheVoiceAndPlaysItLessItsQuietEnd() throws Exception {
		// recorded: the voice (3 B) and 4 B of silence, up to the end of that read (5 B); cut: 2 B
		List<Short> played = talk(intent(Main.class), 20000);
		assertEquals(6 * B, played.size());
		// Exactly 3 B samples hold the voice. The rest is the silence that was kept.
		assertEquals(3 * B, played.stream().filter(s -> s == 20000).count());

		// a piano key after the playback, then the baby talks again: the former recorder and track are released
		voice = 20000;
		Main main = start();
		// Waits up to 5 s for Main to create its playback track.
		for (long end = System.currentTimeMillis() + 5000; field(main, "audioTrack") == null && System.currentTimeMillis() < end; )
			run(main, 20);
		AudioRecord record = field(main, "audioRecord");
		AudioTrack track = field(main, "audioTrack");
		main.findViewById(R.id.ImageViewMainPiano).performClick();
		touch(main.findViewById(R.id.ViewMainPiano1_1));
		// Waits up to 5 s for Main to replace the track.
		for (long end = System.currentTimeMillis() + 5000; field(main, "audioTrack") == track && System.currentTimeMillis() < end; )
			run(main, 20);
		assertTrue(field(main, "audioRecord") != record && field(main, "audioTrack") != track);
		// A released recorder and track report STATE_UNINITIALIZED.
		assertEquals(AudioRecord.STATE_UNINITIALIZED, record.getState());
		assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
	}

	@Test
	public void settingsOfVoiceAndVibrationAreReadAtStart() throws Exception {
		// automatic sensity: the medium level, 10000, ignores a quiet voice; the "auto" extra lowers the limit
		Intent intent = intent(Main.class);
		assertNull(talk(intent, 5000));
		intent.putExtra(Main.INTENT_EXTRA_AUTO, 3000);
		// The quiet voice now gives the full 6 B, as at the default listening time.
		assertEquals(6 * B, talk(intent, 5000).size());

		// a short listening time stops after 1 B of silence and cuts 1 B
		preferences().edit().putString("VoiceSensity", "2500").putString("VoiceListen", "1").commit();
		assertEquals(3 * B + B, talk(intent(Main.class), 5000).size());

		// no vibration
		voice = 0;
		preferences().edit().putBoolean("VibrationSet", false).commit();
		// Clears any pattern left from earlier starts, so null below means no vibration at all.
		ShadowVibrator.reset();
		Main main = start();
		touch(main.findViewById(R.id.ViewMainTouch1));
		run(main, 80);
		assertEquals(2, animation(main));
		assertNull(shadowOf(main.getSystemService(Vibrator.class)).getPattern());
	}

	@Test
	public void unsetVolumeIsRaisedTo80Percent() {
		AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Starts from a low volume of 1 with no stored volume setting.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
		start();
		// Integer math: a maximum of 15 gives 80 * 15 / 100 = 12.
		assertEquals(80 * max / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void internAdsShowInTurnTwiceRoundThenHideAndOpenTheirLink() throws Exception {
		preferences().edit().putBoolean("AdInternShow", false).commit();
		// Started with the ads off, this Main must keep its ad view hidden.
		Main off = start();
		preferences().edit().putBoolean("AdInternShow", true).commit();
		Main first = start();
		shadowOf(first).getNextStartedActivity();
		// the ad before this app's own: this one is skipped
		Main skip = start();
		// From index 2 the next ad would be index 3, this app's own link, so index 4 must show.
		setField(skip, "adInternShower", 2);
		// the last ad of the second round: then the ads hide
		Main end = start();
		setField(end, "adInternShower", Options.AD_INTERN_POOL.length - 1);
		// With one round already counted, the end of this round hides the ads.
		setField(end, "adInternShowTotal", 1);
		// Lets the ad timers of all four Mains run.
		idle(7600);

		ImageView ad = first.findViewById(R.id.ImageViewMainAdIntern);
		assertEquals(View.VISIBLE, ad.getVisibility());
		assertEquals(Options.AD_INTERN_POOL[0], image(ad));
		ImageView skipped = skip.findViewById(R.id.ImageViewMainAdIntern);
		assertEquals(Options.AD_INTERN_POOL[4], image(skipped));
		assertEquals(View.GONE, end.findViewById(R.id.ImageViewMainAdIntern).getVisibility());
		assertEquals(View.GONE, off.findViewById(R.id.ImageViewMainAdIntern).getVisibility());

		ad.performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The question uses the title at the shown index, here AD_INTERN_TITLE[0].
		assertEquals("Open 3D Talking in the market?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		Intent market = shadowOf(first).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		// OK opens the AD_INTERN_LINK entry at the same index.
		assertEquals(Options.AD_INTERN_LINK[0], market.getDataString());
	}

	@Test
	public void adBannerLoadsTheAdPageAndSwitchesToTheAdViewOnNoAdOrError() throws Exception {
		Main main = start();
		shadowOf(main).getNextStartedActivity();
		WebView web = main.findViewById(R.id.WebViewMainAd);
		View adView = ((LinearLayout) main.findViewById(R.id.LinearLayoutMainAd)).getChildAt(1);
		String url = shadowOf(web).getLastLoadedUrl();
		// The query from UserInfos.UserParams is followed by '&' and a number.
		assertTrue(url, url.matches("https://talkingbaby\\.android\\.ads\\.example/android/ad/talking/ad_top\\.pl\\?"
				+ "app=com\\.selvoro\\.talking\\.baum\\.babycrying&version=1\\.0&lang=[a-z]+&android=[0-9.]+&\\d+"));

		WebViewClient client = shadowOf(web).getWebViewClient();
		// The ad.html page keeps the web view shown, while noad.html switches to the second child
		// of the ad layout.
		client.onPageFinished(web, "http://talkingbaby.android.ads.example/ad.html");
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(View.GONE, adView.getVisibility());
		client.onPageFinished(web, "http://talkingbaby.android.ads.example/noad.html");
		assertEquals(View.GONE, web.getVisibility());
		assertEquals(View.VISIBLE, adView.getVisibility());
		// After an error, even an ad page that finishes leaves the fallback view shown.
		client.onReceivedError(web, -2, "offline", url);
		client.onPageFinished(web, "http://talkingbaby.android.ads.example/ad.html");
		assertEquals(View.GONE, web.getVisibility());
		assertEquals(View.VISIBLE, adView.getVisibility());

		// own links load in the view, foreign ones and own ones without https open outside
		assertTrue(client.shouldOverrideUrlLoading(web, "https://talkingbaby.android.ads.example/next.html"));
		assertEquals("https://talkingbaby.android.ads.example/next.html", shadowOf(web).getLastLoadedUrl());
		// Own https links start no activity.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertTrue(client.shouldOverrideUrlLoading(web, "http://talkingbaby.android.ads.example/next.html"));
		assertEquals("http://talkingbaby.android.ads.example/next.html", shadowOf(main).getNextStartedActivity().getDataString());
		assertTrue(client.shouldOverrideUrlLoading(web, "http://shop.example/item"));
		assertEquals("http://shop.example/item", shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void buttonsAndMenuOpenTheirScreens() {
		Main main = start();
		shadowOf(main).getNextStartedActivity();
		main.findViewById(R.id.ImageViewMainPreferences).performClick();
		assertEquals(UserPreferences.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.ImageViewMainGameReaction).performClick();
		assertEquals(Level.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		main.findViewById(R.id.ImageViewMainNoAds).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The no-ads button first asks in a dialog. Only OK starts the market intent.
		assertNull(shadowOf(main).getNextStartedActivity());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals("market://details?id=com.example.app.adfree", shadowOf(main).getNextStartedActivity().getDataString());

		// The menu items open the same screens as the buttons, and menu_more opens the same market
		// search as Level's more button.
		shadowOf(main).clickMenuItem(R.id.menu_preferences);
		assertEquals(UserPreferences.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		shadowOf(main).clickMenuItem(R.id.menu_info);
		assertEquals(Info.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		shadowOf(main).clickMenuItem(R.id.menu_more);
		assertEquals("market://search?q=pub:\"Sample Studio\"", shadowOf(main).getNextStartedActivity().getDataString());
	}
}
