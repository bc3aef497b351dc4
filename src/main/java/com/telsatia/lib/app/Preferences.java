/*
 * Keeps the platform's settings in one private SharedPreferences file. Flags, numbers and the
 * token are read with a default when unset, and the player is stored as one JSON string. Every
 * setter commits at once, so the value is on disk when the call returns. savePlayer and loadPlayer
 * are two halves of one format: the keys written for the player and for each of his scores are the
 * keys read back, so a saved player loads with the same fields and scores.
 */
package com.telsatia.lib.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.telsatia.lib.model.Player;
import com.telsatia.lib.model.Score;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The platform's settings kept on the device: launch state, the player and his token, the app
 * config version, the review prompt count and the last played leaderboard type.
 */
public class Preferences {

	private static final String PREFS_NAME = "com.telsatia.lib.preferences";

	private static final String KEY_INITIALIZED = "app_initialized";
	private static final String KEY_APP_CONFIG_VERSION = "app_config_version";
	private static final String KEY_YOINK_TOKEN = "yoink_token";
	private static final String KEY_PLAYER = "player";
	private static final String KEY_REVIEW_PROMPT_STATUS = "review_prompt_status";
	private static final String KEY_GAME_TYPE_PLAYED_LAST = "game_type_played_last";

	private SharedPreferences mPrefs;

	public Preferences(Context context) {
		// MODE_PRIVATE keeps the file to this app, and every instance opened with this name reads
		// and writes the same data.
		mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public boolean isInitialized() {
		return mPrefs.getBoolean(KEY_INITIALIZED, false);
	}

	public void setAppInitialized(boolean initialized) {
		mPrefs.edit().putBoolean(KEY_INITIALIZED, initialized).commit();
	}

	/**
	 * Returns 0 until a version has been stored.
	 */
	public long getAppConfigVersion() {
		return mPrefs.getLong(KEY_APP_CONFIG_VERSION, 0);
	}

	public void setAppConfVersion(long version) {
		mPrefs.edit().putLong(KEY_APP_CONFIG_VERSION, version).commit();
	}

	/**
	 * Null until a token has been stored.
	 */
	public String getYoinkToken() {
		return mPrefs.getString(KEY_YOINK_TOKEN, null);
	}

	public void setYoinkToken(String token) {
		mPrefs.edit().putString(KEY_YOINK_TOKEN, token).commit();
	}

	public int getReviewPromptStatus() {
		return mPrefs.getInt(KEY_REVIEW_PROMPT_STATUS, 0);
	}

	public void setReviewPromptStatus(int status) {
		mPrefs.edit().putInt(KEY_REVIEW_PROMPT_STATUS, status).commit();
	}

	public int getGameTypePlayedLast() {
		return mPrefs.getInt(KEY_GAME_TYPE_PLAYED_LAST, 0);
	}

	public void setGameTypePlayedLast(int type) {
		mPrefs.edit().putInt(KEY_GAME_TYPE_PLAYED_LAST, type).commit();
	}

	/**
	 * Stores the player with his scores.
	 */
	public void savePlayer(Player player) {
		// A field whose getter gives null is not written, because JSONObject.put removes the key
		// for a null value; loadPlayer reads such a missing key back as null.
		JSONObject json = new JSONObject();
		try {
			json.put("yoink_id", player.getYoinkId());
			json.put("nick_name", player.getNickname());
			json.put("first_name", player.getFirstName());
			json.put("last_name", player.getLastName());
			json.put("photo_1", player.getPhotoUrl1());
			json.put("photo_2", player.getPhotoUrl2());
			json.put("gender", player.getGender());
			json.put("created_time", player.getCreatedTime());
			json.put("modifieded_time", player.getModifiedTime());

			JSONArray scores = new JSONArray();
			// Each score becomes one object in the "scores" array, tagged with its leaderboard
			// type.
			for (Score score : player.getScores().values()) {
				JSONObject jsonScore = new JSONObject();
				jsonScore.put("leaderboard_type", score.getScoreType());
				jsonScore.put("score", score.getScore());
				jsonScore.put("global_rank", score.getGlobalRank());
				jsonScore.put("friend_rank", score.getFriendRank());
				jsonScore.put("created_time", score.getCreatedTime());
				scores.put(jsonScore);
			}
			json.put("scores", scores);
		} catch (JSONException e) {
			// Any JSONException leaves the stored player as it was, and no error is reported.
			return;
		}
		mPrefs.edit().putString(KEY_PLAYER, json.toString()).commit();
	}

	/**
	 * Returns the stored player, or null when none was saved.
	 */
	public Player loadPlayer() {
		String str = mPrefs.getString(KEY_PLAYER, null);
		if (str == null)
			return null;

		Player player = new Player();
		try {
			JSONObject json = new JSONObject(str);
			// optInt and optLong give 0 for a missing key, so an id, gender or time that was never
			// saved loads as 0.
			player.setYoinkId(json.optInt("yoink_id"));
			player.setNickname(json.isNull("nick_name") ? null : json.optString("nick_name"));
			player.setFirstName(json.isNull("first_name") ? null : json.optString("first_name"));
			player.setLastName(json.isNull("last_name") ? null : json.optString("last_name"));
			player.setPhotoUrl1(json.isNull("photo_1") ? null : json.optString("photo_1"));
			player.setPhotoUrl2(json.isNull("photo_2") ? null : json.optString("photo_2"));
			player.setGender(json.optInt("gender"));
			player.setCreatedTime(json.optLong("created_time"));
			player.setModifiedTime(json.optLong("modifieded_time"));

			// A player saved without scores loads with none, because the null check keeps a
			// missing array from failing.
			JSONArray scores = json.optJSONArray("scores");
			for (int i = 0; scores != null && i < scores.length(); i++) {
				JSONObject jsonScore = scores.getJSONObject(i);
				Score score = new Score();
				// The owner id is not stored with each score; it is taken from the player.
				score.setYoinkId(player.getYoinkId());
				score.setScoreType(jsonScore.optInt("leaderboard_type"));
				score.setScore(jsonScore.optLong("score"));
				score.setGlobalRank(jsonScore.optLong("global_rank"));
				score.setFriendRank(jsonScore.optLong("friend_rank"));
				score.setCreatedTime(jsonScore.optLong("created_time"));
				player.setScore(score);
			}
		} catch (JSONException e) {
			// A malformed string, or a score entry that is not an object, loses the whole player:
			// null is returned, as if no player had been saved.
			return null;
		}
		return player;
	}
}
