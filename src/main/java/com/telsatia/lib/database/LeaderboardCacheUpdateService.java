package com.telsatia.lib.database;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.ws.model.LeaderboardScoreArray;
import com.telsatia.lib.ws.model.LeaderboardScoreObject;
import com.telsatia.lib.ws.request.WSRequest;
import com.telsatia.lib.ws.request.WSRequestFactory;

import org.json.JSONArray;

/**
 * Background thread that fetches one leaderboard type's ranking from the server and rewrites that
 * type's rows of a leaderboard table with it, in one transaction. The table decides the ranking:
 * "leaderboard_scores" the friends, "leaderboard_scores_global" the global and
 * "leaderboard_scores_top10" the top 10 ranking. When done it sends message 0 to the handler, or
 * -1 when the ranking could not be fetched or stored.
 */
public class LeaderboardCacheUpdateService extends Thread implements WSRequest.IWSRequestCallback {

	private static final String TAG = "LeaderboardCacheUpdate";

	private YGApplication mApplication;
	private String mTableName;
	private int mLeaderboardType;
	private Handler mHandler;

	/**
	 * Updates the friends ranking in "leaderboard_scores".
	 * 
	 * @param app The application.
	 * @param leaderboardType The leaderboard (score) type.
	 * @param handler Gets message 0 or -1 when done; may be null.
	 */
	public LeaderboardCacheUpdateService(YGApplication app, int leaderboardType, Handler handler) {
		this(app, "leaderboard_scores", leaderboardType, handler);
	}

	/**
	 * @param app The application.
	 * @param tableName "leaderboard_scores", "leaderboard_scores_global" or "leaderboard_scores_top10".
	 * @param leaderboardType The leaderboard (score) type.
	 * @param handler Gets message 0 or -1 when done; may be null.
	 */
	public LeaderboardCacheUpdateService(YGApplication app, String tableName, int leaderboardType, Handler handler) {
		super();
		mApplication = app;
		mTableName = tableName;
		mLeaderboardType = leaderboardType;
		mHandler = handler;
	}

	/**
	 * Sends the request and runs this thread's Looper, on which the request calls back, until
	 * the callback quits it.
	 */
	public void run() {
		Looper.prepare();

		WSRequest request = null;
		String category = getCategory(mTableName);
		if (category != null) {
			WSRequestFactory factory = mApplication.getRequestFactory();
			request = factory.createRequestGetLeaderboardScores(this, mApplication.getAppId(), mLeaderboardType, category);
		}

		if (request == null) {
			Log.e(TAG, "No request for table " + mTableName);
			sendResult(-1);
			return;
		}

		request.submit();
		Looper.loop();
	}

	/**
	 * Gives the server's ranking category for a table, or null for an unknown table.
	 */
	private static String getCategory(String tableName) {
		if ("leaderboard_scores".equals(tableName))
			return "friends";
		else if ("leaderboard_scores_global".equals(tableName))
			return "global";
		else if ("leaderboard_scores_top10".equals(tableName))
			return "top10";
		return null;
	}

	/**
	 * Replaces this type's rows of the table with the scores. Nothing changes when any row fails.
	 */
	private boolean updateCache(JSONArray result) {
		LeaderboardScoreArray scores = new LeaderboardScoreArray(result);
		int numScores = scores.length();
		// Seconds, as the game activity writes its own rows to the same tables.
		long now = System.currentTimeMillis() / 1000;

		SQLiteDatabase db = mApplication.getWritableDatabase();
		db.beginTransaction();
		try {
			db.delete(mTableName, "leaderboard_type=?", new String[] { String.valueOf(mLeaderboardType) });

			ContentValues values = new ContentValues();
			for (int i = 0; i < numScores; i++) {
				LeaderboardScoreObject score = scores.get(i);
				if (score == null)
					continue;

				values.clear();
				values.put("leaderboard_type", mLeaderboardType);
				values.put("yoink_id", score.getYoinkId());
				values.put("play_id", score.getPlayId());
				values.put("nick_name", score.getNickName());
				values.put("first_name", score.getFirstName());
				values.put("last_name", score.getLastName());
				values.put("score", score.getScore());
				values.put("global_rank", score.getGlobalRank());
				values.put("friend_rank", score.getFriendRank());
				values.put("photo_1", score.getPhotoUrl1());
				values.put("photo_2", score.getPhotoUrl2());
				values.put("created_time", now);
				values.put("modifieded_time", now);
				values.put("server_time", score.getTimeEarned());

				db.insertOrThrow(mTableName, null, values);
			}

			db.setTransactionSuccessful();
		} catch (SQLException e) {
			Log.e(TAG, "Failed to store the ranking in " + mTableName, e);
			return false;
		} finally {
			db.endTransaction();
		}
		return true;
	}

	private void sendResult(int what) {
		if (mHandler != null)
			mHandler.sendEmptyMessage(what);
	}

	// WSRequestCallback interface
	@Override
	public void receivedResponse(WSRequest request) {
		Object result = request.getResult();
		boolean stored = false;
		if (result instanceof JSONArray)
			stored = updateCache((JSONArray)result);

		sendResult(stored ? 0 : -1);
		Looper.myLooper().quit();
	}

	@Override
	public void receivedError(WSRequest request) {
		sendResult(-1);
		Looper.myLooper().quit();
	}
}
