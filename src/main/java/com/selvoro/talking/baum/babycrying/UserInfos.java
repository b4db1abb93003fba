/*
 * Builds the query string sent to the ad pages from the package name, the app version string, the
 * default locale's language and the Android release. Each value is percent-encoded with
 * Uri.encode.
 */
package com.selvoro.talking.baum.babycrying;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.util.Locale;

/**
 * Infos about the app and the device that the ad pages get.
 */
public final class UserInfos {

	private UserInfos() {
	}

	/**
	 * The URL query for the ad pages: package, version, language and Android version, URL-encoded.
	 */
	public static StringBuilder UserParams(Context context) {
		StringBuilder params = new StringBuilder();
		append(params, "app", context.getPackageName());
		append(params, "version", context.getString(R.string.app_version));
		append(params, "lang", Locale.getDefault().getLanguage());
		append(params, "android", Build.VERSION.RELEASE);
		return params;
	}

	private static void append(StringBuilder params, String key, String value) {
		// The separator goes only between pairs, giving app=...&version=... with no leading '&'.
		if (params.length() > 0)
			params.append('&');
		params.append(key).append('=').append(Uri.encode(value));
	}
}
