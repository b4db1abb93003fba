/*
 * The ad unit id is ignored here, whereas the SDK's view uses it to request ads.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

/**
 * Stand-in for the ad SDK's AdView (no registry serves that SDK, and no ad service is reached here):
 * a plain grey view of the banner's height that a layout can hold, shown or hidden. It loads no ad.
 */
public class AdView extends View {

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		setMinimumHeight((int) (adSize.height * activity.getResources().getDisplayMetrics().density));
		setBackgroundColor(Color.LTGRAY);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	/** Takes the request; the stand-in has no ad to show. */
	public void loadAd(AdRequest adRequest) {
	}
}
