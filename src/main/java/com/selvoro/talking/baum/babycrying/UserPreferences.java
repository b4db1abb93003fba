/*
 * Shows the settings from the preferences_main resource, which saves into the default shared
 * preferences. The volume list is filled at run time because its range depends on the device's
 * music stream. The no-ads entry opens the ad-free version's market page.
 */
package com.selvoro.talking.baum.babycrying;

import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

/**
 * Settings activity, writing the default shared preferences that Main reads.
 */
public class UserPreferences extends PreferenceActivity {

	/** Preference key of the entry that opens the ad-free version. */
	private static final String PREFERENCES_NOADS = "NoAds";

	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_main);

		// volume steps 0 to the maximum of the music stream
		int volumeMax = ((AudioManager) getSystemService(AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// There is one entry per step including zero: a maximum of 15 gives "0" to "15", 16
		// entries whose values equal their labels.
		String[] volumes = new String[volumeMax + 1];
		for (int i = 0; i <= volumeMax; i++)
			volumes[i] = String.valueOf(i);
		// The key comes from Main, so that Main and this screen read and write the same setting.
		ListPreference volume = (ListPreference) findPreference(Main.PREFERENCES_VOLUME);
		volume.setEntries(volumes);
		volume.setEntryValues(volumes);

		findPreference(PREFERENCES_NOADS).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Options.MARKET_NOADS)));
				// Returning true marks the click as handled.
				return true;
			}
		});
	}
}
