/*
 * Reads one score entry from the server's JSON through fixed key constants. Each getter is a
 * single lookup on the wrapped object, with no caching and no conversion beyond the JSON library's
 * own coercion. FriendListObject builds these objects for its categories through
 * LeaderboardScoreArray.
 */
package com.telsatia.lib.ws.model;

import com.telsatia.lib.ws.response.WSResultObject;

import org.json.JSONObject;

/**
 * One player's score on one leaderboard type, with his ranks; in friend lists also his profile.
 * String getters return null for a missing or JSON-null key, numbers 0.
 */
public class LeaderboardScoreObject extends WSResultObject {

	public static final String SCORE_TYPE_KEY = "leaderboard_type";
	public static final String YOINK_ID_KEY = "yid";
	public static final String PLAY_ID_KEY = "play_id";
	public static final String NICK_NAME_KEY = "nick_name";
	public static final String FIRST_NAME_KEY = "first_name";
	public static final String LAST_NAME_KEY = "last_name";
	public static final String SCORE_KEY = "score";
	public static final String GLOBAL_RANK_KEY = "global_rank";
	public static final String FRIEND_RANK_KEY = "friend_rank";
	/**
	 * The two photo keys are read independently, and each string is returned as sent, with no URL
	 * check.
	 */
	public static final String PHOTO_1_KEY = "photo_1";
	public static final String PHOTO_2_KEY = "photo_2";
	public static final String TIME_EARNED_KEY = "time_earned";

	// Friend lists
	public static final String GENDER_KEY = "gender";
	public static final String DESCRIPTION_KEY = "description";
	public static final String FRIEND_TYPE_KEY = "friend_type";
	public static final String LAST_PLAYED_TIME_KEY = "last_played_time";
	public static final String LAST_PLAYED_APP_ID_KEY = "last_played_appid";
	public static final String LAST_PLAYED_APP_ICON_KEY = "last_played_app_icon";

	public LeaderboardScoreObject(JSONObject jsonObj) {
		super(jsonObj);
	}

	/**
	 * isNull is true both for an absent key and for a JSON null, so either case gives null;
	 * optString alone never returns null.
	 */
	private String getString(String key) {
		return jsonObj.isNull(key) ? null : jsonObj.optString(key);
	}

	/**
	 * The numeric getters use optInt or optLong, which also accept numbers sent as strings and
	 * give 0 for a missing or unparsable key, so a 0 cannot be told apart from an absent value.
	 */
	public int getScoreType() {
		return jsonObj.optInt(SCORE_TYPE_KEY);
	}

	public int getYoinkId() {
		return jsonObj.optInt(YOINK_ID_KEY);
	}

	public String getPlayId() {
		return getString(PLAY_ID_KEY);
	}

	public String getNickName() {
		return getString(NICK_NAME_KEY);
	}

	public String getFirstName() {
		return getString(FIRST_NAME_KEY);
	}

	public String getLastName() {
		return getString(LAST_NAME_KEY);
	}

	public long getScore() {
		return jsonObj.optLong(SCORE_KEY);
	}

	public long getGlobalRank() {
		return jsonObj.optLong(GLOBAL_RANK_KEY);
	}

	public long getFriendRank() {
		return jsonObj.optLong(FRIEND_RANK_KEY);
	}

	public String getPhotoUrl1() {
		return getString(PHOTO_1_KEY);
	}

	public String getPhotoUrl2() {
		return getString(PHOTO_2_KEY);
	}

	/**
	 * Unix seconds.
	 */
	public long getTimeEarned() {
		return jsonObj.optLong(TIME_EARNED_KEY);
	}

	public int getGender() {
		return jsonObj.optInt(GENDER_KEY);
	}

	public String getDescription() {
		return getString(DESCRIPTION_KEY);
	}

	public String getFriendType() {
		return getString(FRIEND_TYPE_KEY);
	}

	/**
	 * Read as a long in the same way as getTimeEarned; it is 0 when the friend entry lacks the
	 * key.
	 */
	public long getLastPlayedTime() {
		return jsonObj.optLong(LAST_PLAYED_TIME_KEY);
	}

	public int getLastPlayedAppId() {
		return jsonObj.optInt(LAST_PLAYED_APP_ID_KEY);
	}

	public String getLastPlayedAppIconUrl() {
		return getString(LAST_PLAYED_APP_ICON_KEY);
	}
}
