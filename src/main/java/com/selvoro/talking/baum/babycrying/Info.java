/*
 * Shows the info screen. Its two buttons open the settings activity and the ad-free version's
 * market page, and its menu's close item finishes the activity.
 */
package com.selvoro.talking.baum.babycrying;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/**
 * Info activity: what the app does, with buttons to the settings and to the ad-free version.
 */
public class Info extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);

		findViewById(R.id.ImageViewInfoPreferences).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(v.getContext(), UserPreferences.class));
			}
		});

		findViewById(R.id.ImageViewInfoNoAds).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Options.MARKET_NOADS)));
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.info, menu);
		// Returning true makes the inflated menu show.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_close) {
			finish();
			return true;
		}
		// Returning false leaves every other item to the default handling.
		return false;
	}
}
