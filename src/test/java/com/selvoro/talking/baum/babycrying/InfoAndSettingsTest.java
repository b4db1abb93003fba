/*
 * Checks the info and settings screens reached from Main: their texts, the defaults the preference
 * resource writes, the volume list sized to the device and the link to the ad-free version. The
 * last check starts Main again to show that a chosen volume takes effect at Main's start.
 */
package com.selvoro.talking.baum.babycrying;

import static com.selvoro.talking.baum.babycrying.Screens.intent;
import static com.selvoro.talking.baum.babycrying.Screens.start;
import static com.selvoro.talking.baum.babycrying.Screens.startNext;
import static com.selvoro.talking.baum.babycrying.Screens.stopAll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoAndSettingsTest {

	@After
	public void stop() {
		stopAll();
	}

	@Test
	public void infoShowsItsTextAndOpensSettingsAndTheAdFreeApp() {
		Main main = start(Main.class, intent(Main.class));
		// Main's first start opens Info by itself, so startNext takes that screen.
		Info info = startNext(main, Info.class);
		assertEquals(info.getString(R.string.info_title), ((TextView) info.findViewById(R.id.TextViewInfoTitle)).getText().toString());
		assertEquals(info.getString(R.string.info_text), ((TextView) info.findViewById(R.id.TextViewInfoText)).getText().toString());
		info.findViewById(R.id.ImageViewInfoPreferences).performClick();
		assertEquals(UserPreferences.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
		info.findViewById(R.id.ImageViewInfoNoAds).performClick();
		assertEquals("market://details?id=com.example.app.adfree", shadowOf(info).getNextStartedActivity().getDataString());
		shadowOf(info).clickMenuItem(R.id.menu_close);
		assertTrue(info.isFinishing());
	}

	@SuppressWarnings("deprecation")
	@Test
	public void settingsListTheirChoicesAndAChosenVolumeIsSetAtMainsNextStart() {
		Main main = start(Main.class, intent(Main.class));
		// Drains that Info intent so that the preferences button's intent is the next one.
		shadowOf(main).getNextStartedActivity();
		main.findViewById(R.id.ImageViewMainPreferences).performClick();
		UserPreferences preferences = startNext(main, UserPreferences.class);

		ListPreference sensity = (ListPreference) preferences.findPreference("VoiceSensity");
		assertEquals(preferences.getString(R.string.preferences_title_voice_sensity), sensity.getTitle().toString());
		// "-1" must be both a listed choice and the stored default.
		assertTrue(Arrays.asList(sensity.getEntryValues()).contains("-1"));
		assertEquals("-1", sensity.getValue());
		ListPreference listen = (ListPreference) preferences.findPreference("VoiceListen");
		assertTrue(Arrays.asList(listen.getEntryValues()).contains("4"));
		assertTrue(((CheckBoxPreference) preferences.findPreference("AdInternShow")).isChecked());
		assertTrue(((CheckBoxPreference) preferences.findPreference("VibrationSet")).isChecked());

		AudioManager audio = preferences.getSystemService(AudioManager.class);
		ListPreference volume = (ListPreference) preferences.findPreference(Main.PREFERENCES_VOLUME);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// The list has one entry per volume step, from 0 to the music stream's maximum.
		assertEquals(max + 1, volume.getEntryValues().length);
		assertEquals("0", volume.getEntryValues()[0]);
		assertEquals(String.valueOf(max), volume.getEntryValues()[max]);

		Preference noAds = preferences.findPreference("NoAds");
		// Calls the listener directly, as a click would.
		noAds.getOnPreferenceClickListener().onPreferenceClick(noAds);
		assertEquals("market://details?id=com.example.app.adfree", shadowOf(preferences).getNextStartedActivity().getDataString());

		volume.setValue("2");
		// A new Main applies the volume stored under Main.PREFERENCES_VOLUME.
		start(Main.class, intent(Main.class));
		assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}
}
