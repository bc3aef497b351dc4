/*
 * Turns a server-sent action into an Intent for LeaderboardActivity, adding the leaderboard type
 * as an extra only when the JSON holds a positive one.
 */
package com.telsatia.lib.ws.model;

import android.content.Context;
import android.content.Intent;

import com.telsatia.lib.app.LeaderboardActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Action type 22: {"type":22, "lbid":116} opens the leaderboard of that type, or the last played
 * one without "lbid".
 */
public class LeaderboardActionObject extends ActionObject {

	public static final String LEADERBOARD_ID_KEY = "lbid";

	public LeaderboardActionObject(JSONObject jsonObj) {
		super(jsonObj);
	}

	public LeaderboardActionObject(String jsonString) throws JSONException {
		super(jsonString);
	}

	public int getLeaderboardType() {
		return jsonObj.optInt(LEADERBOARD_ID_KEY);
	}

	@Override
	public Intent generateIntent(Context context) {
		Intent intent = new Intent(context, LeaderboardActivity.class);
		int type = getLeaderboardType();
		// optInt gives 0 for a missing or non-numeric "lbid", so {"type":22} adds no extra and the
		// activity chooses the type; a negative value is dropped the same way.
		if (type > 0) {
			intent.putExtra(LeaderboardActivity.LEADERBOARD_TYPE, type);
		}
		return intent;
	}
}
