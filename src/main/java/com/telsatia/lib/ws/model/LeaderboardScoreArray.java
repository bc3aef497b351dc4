/*
 * Wraps a JSON array of player score entries, such as one leaderboard page or one friend category,
 * and hands out each element as a LeaderboardScoreObject.
 */
package com.telsatia.lib.ws.model;

import com.telsatia.lib.ws.response.WSResultArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaderboardScoreArray extends WSResultArray {

	public LeaderboardScoreArray(JSONArray jsonArray) {
		super(jsonArray);
	}

	public LeaderboardScoreArray(String jsonString) throws JSONException {
		super(jsonString);
	}

	/**
	 * Null for an out-of-range index or a non-object element.
	 */
	@Override
	public LeaderboardScoreObject get(int index) {
		JSONObject elem = jsonArray.optJSONObject(index);
		return (elem == null) ? null : new LeaderboardScoreObject(elem);
	}
}
