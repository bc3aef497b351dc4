package com.telsatia.lib.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the platform's local database and creates its tables: the app state (app_data), the logs
 * waiting to be posted (app_log, app_log_cached), the cached feeds and the three cached
 * leaderboards (friends, global, top10). Column names are spelled as the code reads them,
 * "modifieded_time" included.
 */
public class YGDatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "yg_platform.db";
	private static final int DATABASE_VERSION = 1;

	/**
	 * Tables holding leaderboard rows, all with the same columns. Scores and types are INTEGER, so
	 * "ORDER BY score DESC" is numeric and leaderboard_type matches both 116 and '116'.
	 */
	private static final String[] LEADERBOARD_TABLES = {
		"leaderboard_scores", "leaderboard_scores_global", "leaderboard_scores_top10"
	};

	private static final String LEADERBOARD_COLUMNS = "("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "leaderboard_type INTEGER, "
			+ "yoink_id INTEGER, "
			+ "play_id TEXT, "
			+ "nick_name TEXT, "
			+ "first_name TEXT, "
			+ "last_name TEXT, "
			+ "score INTEGER, "
			+ "global_rank INTEGER, "
			+ "friend_rank INTEGER, "
			+ "photo_1 TEXT, "
			+ "photo_2 TEXT, "
			+ "created_time INTEGER, "
			+ "modifieded_time INTEGER, "
			+ "server_time INTEGER)";

	public YGDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Tags are looked up with "tag=?" and "tag like ?"; the newest row of a tag wins.
		db.execSQL("CREATE TABLE app_data ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "tag TEXT, "
				+ "value TEXT, "
				+ "type TEXT, "
				+ "created_time INTEGER, "
				+ "modifieded_time INTEGER)");

		db.execSQL("CREATE TABLE app_log ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "tag TEXT, "
				+ "value TEXT, "
				+ "created_time INTEGER)");

		// status: 0 to post, 1 posting, -1 failed.
		db.execSQL("CREATE TABLE app_log_cached ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "json TEXT, "
				+ "status INTEGER, "
				+ "created_time INTEGER)");

		// Read back without ORDER BY, so rows come in the order they were written: newest first.
		db.execSQL("CREATE TABLE feeds ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "feed_id INTEGER, "
				+ "type INTEGER, "
				+ "params TEXT, "
				+ "message TEXT, "
				+ "photo_url TEXT, "
				+ "created_time INTEGER, "
				+ "modifieded_time INTEGER, "
				+ "server_time INTEGER)");

		for (String table : LEADERBOARD_TABLES) {
			db.execSQL("CREATE TABLE " + table + " " + LEADERBOARD_COLUMNS);
		}
	}

	/**
	 * Version 1 is the only schema, so there is nothing to migrate yet.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
