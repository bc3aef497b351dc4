package com.telsatia.lib.database;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.model.Feed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Background thread that replaces the cached feeds (table "feeds") with the given ones, in one
 * transaction, and then sends message 0 to the handler (-1 when they could not be stored). The
 * rows are written newest first, the order in which the feed overlay reads them back.
 */
public class FeedCacheUpdateService extends Thread {

	private static final String TAG = "FeedCacheUpdateService";

	private YGApplication mApplication;
	private Handler mHandler;
	private ArrayList<Feed> mFeeds;

	/**
	 * @param app The application.
	 * @param handler Gets message 0 or -1 when done; may be null.
	 * @param feeds The feeds to cache.
	 */
	public FeedCacheUpdateService(YGApplication app, Handler handler, ArrayList<Feed> feeds) {
		super();
		mApplication = app;
		mHandler = handler;
		mFeeds = new ArrayList<Feed>(feeds);
	}

	public void run() {
		// Newest feed first; feeds of the same time keep the order they came in.
		Collections.sort(mFeeds, new Comparator<Feed>() {
			public int compare(Feed lhs, Feed rhs) {
				return Long.compare(rhs.getFeededTime(), lhs.getFeededTime());
			}
		});

		boolean stored = false;
		SQLiteDatabase db = mApplication.getWritableDatabase();
		db.beginTransaction();
		try {
			db.delete("feeds", null, null);

			ContentValues values = new ContentValues();
			for (Feed feed : mFeeds) {
				values.clear();
				values.put("feed_id", feed.getId());
				values.put("type", feed.getFeedAction());
				values.put("params", feed.getFeedActionParams());
				values.put("message", feed.getMessage());
				values.put("photo_url", feed.getPhotoUrl());
				values.put("created_time", feed.getCreatedTime());
				values.put("modifieded_time", feed.getModifiedTime());
				values.put("server_time", feed.getFeededTime());

				db.insertOrThrow("feeds", null, values);
			}

			db.setTransactionSuccessful();
			stored = true;
		} catch (SQLException e) {
			Log.e(TAG, "Failed to store the feeds.", e);
		} finally {
			db.endTransaction();
		}

		if (mHandler != null)
			mHandler.sendEmptyMessage(stored ? 0 : -1);
	}
}
