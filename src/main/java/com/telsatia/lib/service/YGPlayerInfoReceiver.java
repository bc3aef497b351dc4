package com.telsatia.lib.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telsatia.lib.app.YGApplication;

/**
 * Keeps the player's token that a sign-in broadcasts with YGApplication.ACTION_UPDATE_PLAYER_INFO,
 * extra YGApplication.INFO_YOINK_TOKEN, in the preferences, where isRegisteredPlayer() reads it.
 */
public class YGPlayerInfoReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String token = intent.getStringExtra(YGApplication.INFO_YOINK_TOKEN);
		if (token != null && token.length() > 0) {
			((YGApplication)context.getApplicationContext()).getPreferences().setYoinkToken(token);
		}
	}
}
