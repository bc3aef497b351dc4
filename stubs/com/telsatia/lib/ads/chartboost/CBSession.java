// Stand-in for the Chartboost ads session (the library's wrapper around the Chartboost SDK); it serves no ad.
package com.telsatia.lib.ads.chartboost;

import android.app.Activity;
import android.util.Log;

/**
 * A Chartboost session for one app. The ad service is not here: showAds() only logs the request.
 */
public class CBSession {

	private static final String TAG = "CBSession";

	private final String mAppId;

	public CBSession(Activity activity, String appId, String appSignature) {
		mAppId = appId;
	}

	public void showAds(String location) {
		Log.i(TAG, "showAds: app " + mAppId + ", location " + location + " (no ad served)");
	}
}
