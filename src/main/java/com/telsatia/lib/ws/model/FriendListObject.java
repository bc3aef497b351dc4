package com.telsatia.lib.ws.model;

import com.telsatia.lib.ws.response.WSResultObject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The friend lists asked for, one array of players per category:
 * {"friend":[...], "outgoing_request":[...], "pending_request":[...], "suggested":[...]}.
 * A category that was not asked for is absent, and its getter returns null.
 */
public class FriendListObject extends WSResultObject {

	public static final String FRIEND_KEY = "friend";
	public static final String PENDING_OUT_KEY = "outgoing_request";
	public static final String PENDING_IN_KEY = "pending_request";
	public static final String SUGGESTED_KEY = "suggested";

	public FriendListObject(JSONObject jsonObj) {
		super(jsonObj);
	}

	private LeaderboardScoreArray getArray(String key) {
		JSONArray array = jsonObj.optJSONArray(key);
		return (array == null) ? null : new LeaderboardScoreArray(array);
	}

	public LeaderboardScoreArray getFriendArray() {
		return getArray(FRIEND_KEY);
	}

	public LeaderboardScoreArray getPendingOutArray() {
		return getArray(PENDING_OUT_KEY);
	}

	public LeaderboardScoreArray getPendingInArray() {
		return getArray(PENDING_IN_KEY);
	}

	public LeaderboardScoreArray getSuggestedArray() {
		return getArray(SUGGESTED_KEY);
	}
}
