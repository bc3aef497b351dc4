package com.telsatia.lib.service;

import android.content.Intent;

import com.telsatia.lib.app.YGApplication;

import java.util.UUID;

/**
 * Background thread, started for a player who has not registered, that makes sure the device has a
 * local token (a random UUID, kept in the preferences) and broadcasts it to this package with
 * YGApplication.ACTION_UPDATE_LOCAL_TOKEN, extra YGApplication.INFO_YOINK_TOKEN.
 */
public class YGLocalTokenBroadcaster extends Thread {

	private YGApplication mApplication;
	private String mToken;

	/**
	 * @param app The application.
	 * @param token The token held now, or null when the device has none.
	 */
	public YGLocalTokenBroadcaster(YGApplication app, String token) {
		super();
		mApplication = app;
		mToken = token;
	}

	public void run() {
		if (mToken == null) {
			mToken = UUID.randomUUID().toString();
			mApplication.getPreferences().setYoinkToken(mToken);
		}

		Intent intent = new Intent(YGApplication.ACTION_UPDATE_LOCAL_TOKEN);
		intent.putExtra(YGApplication.INFO_YOINK_TOKEN, mToken);
		intent.setPackage(mApplication.getPackageName());
		mApplication.sendBroadcast(intent);
	}
}
