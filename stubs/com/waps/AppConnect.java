/*
 * Every context argument is ignored; no connection is set up.
 */
package com.waps;

import android.content.Context;

/**
 * Stand-in for the offer wall SDK's AppConnect (no registry serves that SDK, and no offer
 * service is reached here): one instance per process, showing no offers and no push ads.
 */
public class AppConnect {

	private static AppConnect instance;

	private AppConnect() {
	}

	public static synchronized AppConnect getInstance(Context context) {
		if (instance == null)
			instance = new AppConnect();
		return instance;
	}

	/** Would open the offer wall; the stand-in has none. */
	public void showOffers(Context context) {
	}

	/** Would fetch a push ad; the stand-in has none. */
	public void getPushAd() {
	}
}
