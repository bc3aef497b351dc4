/*
 * Buffers log entries in the local SQLite table app_log and uploads them in batches through
 * post-logs web requests. addLog inserts a row on its own thread. postLogs starts two threads: one
 * packs every app_log row into a JSON array, stores that array in app_log_cached with status 1,
 * deletes the packed rows and submits a request; the other resubmits each cached batch whose
 * status is not 1. Each request is mapped to its cache row id, and its callback deletes the row on
 * success or sets its status to -1 on error, so the next cached pass resends it. All database work
 * is serialized on mLock, and construction resets status 1 rows to 0 before its first cached pass.
 */
package com.telsatia.lib.manager;

import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.ws.request.WSRequest;
import com.telsatia.lib.ws.request.WSRequestFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YGLogManager implements WSRequest.IWSRequestCallback {

	/**
	 * Row ids are appended straight after this prefix, e.g. "_id=5", or it takes a parameter,
	 * "_id=?".
	 */
	private static final String WHERE_COLUMN = "_id=";

	private static final int STAY_CHECK_INTERVAL = 30;

	private YGApplication 	mApplication;

	private Object 			mLock = new Object();
	
	private static YGLogManager mInstance = null;
	
	/**
	 * Maps each request awaiting a callback to the app_log_cached row id it carries; callbacks
	 * look the id up by request, and cleanup cancels every request still held here.
	 */
	private ConcurrentHashMap<WSRequest, Long> mRequestQueue = new ConcurrentHashMap<WSRequest, Long>();
	
	/**
	 * Requests the running task thread has submitted and not yet heard back from. Their callbacks
	 * come on that thread's Looper, and the last of them quits it.
	 */
	private ThreadLocal<Integer> mPending = new ThreadLocal<Integer>() {
		@Override
		protected Integer initialValue() {
			return Integer.valueOf(0);
		}
	};
	
	/**
	 * Read once at construction; while it is null, requests go out without the nom-market header.
	 */
	private String mMarketPlace = null;

	public YGLogManager(YGApplication context) {

		if (context == null) {
			throw new IllegalArgumentException("The argument 'context' cannot be null");
		}

		mApplication = context;

		// market type from the package meta-data
		PackageManager pm = mApplication.getPackageManager();
		// If the package cannot be found, the catch below leaves mMarketPlace null.
		try {
			
			ApplicationInfo appInfo = 
					pm.getApplicationInfo(mApplication.getPackageName(), 
							PackageManager.GET_META_DATA);
			if (appInfo != null && appInfo.metaData != null) {
				mMarketPlace = appInfo.metaData
						.getString("com.telsatia.pkginfo.market.type");
			}
		} catch (PackageManager.NameNotFoundException e) {
			// ignore
		}
		

		// caches left in "submitting" state are retried
		resetStatusInCaches();

		// This pass must follow the reset, because its query skips rows whose status is 1.
		PostCachedLogsTask task = new PostCachedLogsTask();
		task.start();
	}
	
	/**
	 * Each call builds a new manager, and with it a new cached-log thread; getInstance returns
	 * null until this has run once.
	 */
	public static void createInstance(YGApplication context) {
		mInstance = new YGLogManager(context);
	}
	
	public static YGLogManager getInstance() {
		return mInstance;
	}
	
	/**
	 * Cancels every request still awaiting a callback; the map entries themselves are left in
	 * place.
	 */
	public void cleanup() {
		if (mRequestQueue != null) {
			Iterator<WSRequest> iter = mRequestQueue.keySet().iterator();
			while (iter.hasNext()) {
				WSRequest request = iter.next();
				if(request != null) {
					request.cancel();
				}
			}			
		}
	}

	
	
	/* ******************* U-S-E R---I-N-T-E-R-F-A-C-E ******************* */
	
	public void addLog(String tag, String value, long time) {
		// The insert runs on a new thread so the caller returns at once; time is in milliseconds,
		// as submitLogs divides it by 1000.
		AddLogTask task = new AddLogTask(tag, value, time);
		task.start();
	}

	public void postLogs() {

		// Both passes lock mLock, so they run one after the other. A batch packed by the first
		// pass is stored with status 1, so the cached pass never resends it while it is in flight.
		PostLogsTask task1 = new PostLogsTask();
		task1.start();
		
		PostCachedLogsTask task2 = new PostCachedLogsTask();
		task2.start();
	}
	
	
	/* ******************* I-N-T-E-R-N-A-L---M-E-T-H-O-D-S ******************* */
	
	private long saveLog(String tag, String value, long createdTime) {

		// Stays 0 if the insert throws.
		long id = 0;
		ContentValues values = new ContentValues();
		values.put("tag", tag);
		values.put("value", value);
		values.put("created_time", createdTime);

		synchronized (mLock) {
			try {
				SQLiteDatabase db = mApplication.getWritableDatabase();
				id = db.insert("app_log", null, values);
			} catch (Exception e) {
				// ignore
			}
		}

		return id;
	}

	/**
	 * Stamps the entry with the current time in milliseconds.
	 */
	private long saveLog(String tag, String value) {

		long now = System.currentTimeMillis();
		return saveLog(tag, value, now);
	}

	private void submitLogs() {

		synchronized (mLock) {
			try {

				SQLiteDatabase db = mApplication.getWritableDatabase();
				
				// For example, app tag "x" and row tag "login" give "nom.x.platform.login".
				String tagPrefix = "nom." + mApplication.getAppTag() + ".platform.";

				JSONArray jsonLogs = new JSONArray();

				ArrayList<String> deleteIds = new ArrayList<String>();

				// Oldest entries first, so the JSON array keeps the order the logs were created
				// in.
				Cursor cursor = db.query("app_log", null, null, null,
						null, null, "created_time");
				if (cursor != null) {

					if (cursor.moveToFirst()) {
						do {
							long id = cursor.getLong(cursor.getColumnIndex("_id"));
							String tag = cursor.getString(cursor.getColumnIndex("tag"));
							String value = cursor.getString(cursor.getColumnIndex("value"));
							// Converts milliseconds to whole seconds, e.g. 1,500,000 ms becomes
							// 1500.
							int createdSeconds = (int) (cursor.getLong(cursor
									.getColumnIndex("created_time")) / 1000L);

							JSONObject jsonLog = new JSONObject();
							try {
								jsonLog.put("tag", tagPrefix + tag);
								jsonLog.put("value", value);
								jsonLog.put("created_time", createdSeconds);

								jsonLogs.put(jsonLog);

							} catch (JSONException e) {
								// A row that fails to serialize is left out of the deleted ids,
								// so it stays in app_log.
								continue;
							}
							
							deleteIds.add(String.valueOf(id));

						} while (cursor.moveToNext());
					}

					cursor.close();


					WSRequestFactory requestFactory = mApplication.getRequestFactory();
					int appId = mApplication.getAppId();
					int yoinkId = mApplication.getPlayer().getYoinkId();
					// An empty table, or one where every row failed to serialize, sends nothing
					// and writes no cache row.
					if (jsonLogs.length() > 0) {
						WSRequest request = requestFactory.createPostLogsRequest(this, appId, yoinkId, jsonLogs.toString());
						if (request != null) {
							
							// set market type...
							if(mMarketPlace != null) {
								request.addHeader("nom-market", mMarketPlace);
							}
							
							// The batch is cached with status 1 before submit, so the cached pass
							// skips it while it is in flight. Its row id becomes the request's key
							// in mRequestQueue.
							long cacheId = 0;
							ContentValues values = new ContentValues();
							long now = System.currentTimeMillis();
							values.put("json", jsonLogs.toString());
							values.put("status", 1);
							values.put("created_time", now);
							cacheId = db
									.insert("app_log_cached", null, values);
														
							// Delete submitted logs, one id a statement, in one transaction
							db.beginTransaction();
							try {
								for (String deleteId : deleteIds) {
									db.delete("app_log", WHERE_COLUMN + "?", new String[] { deleteId });
								}
								db.setTransactionSuccessful();
							} finally {
								db.endTransaction();
							}

							// Both are set before submit so that a callback can find the request
							// and count it down.
							mRequestQueue.put(request, Long.valueOf(cacheId));
							// A count above zero makes run() enter Looper.loop to wait for the
							// callbacks.
							mPending.set(mPending.get() + 1);
							
							request.submit();
						}

					}
				}

			} catch (Exception e) {
				// ignore
			}
		}
	}

	
	private void submitCachedLogs() {

		synchronized (mLock) {
			try {

				SQLiteDatabase db = mApplication.getWritableDatabase();

				// Selects rows at 0 (reset at start-up) or -1 (failed earlier), leaving out
				// batches that are in flight.
				String where = 
						"status" + "!=" + 1;

				Cursor cursor = db.query("app_log_cached", null, where, null, null, null,
						"created_time");
				if (cursor != null) {

					if (cursor.moveToFirst()) {
						WSRequestFactory requestFactory = mApplication.getRequestFactory();			
						int appId = mApplication.getAppId();
						// Stays 0 when there is no current player.
						int yoinkId = 0;
						Player user = mApplication.getPlayer();
						if(user != null) {
							yoinkId = user.getYoinkId();
						}							

						do {
							long id = cursor.getLong(cursor.getColumnIndex("_id"));
							String json = cursor.getString(cursor.getColumnIndex("json"));

							WSRequest request = requestFactory.createPostLogsRequest(this, appId, yoinkId, json);
							if (request != null) {
								
								// set market type...
								if(mMarketPlace != null) {
									request.addHeader("nom-market", mMarketPlace);
								}

								// update status
								where = WHERE_COLUMN + id;
								ContentValues values = new ContentValues();
								// Marked in flight before submit, so an overlapping cached pass
								// will not send the same batch again.
								values.put("status", 1);
								db.update("app_log_cached", values, where, null);

								mRequestQueue.put(request, id);
								mPending.set(mPending.get() + 1);
								
								request.submit();

							}

						} while (cursor.moveToNext());
					}

					cursor.close();

				}

			} catch (Exception e) {
				// ignore
			}
		}
	}

	/**
	 * At construction no request from an earlier run can still be live, so in-flight rows go back
	 * to 0. Rows at -1 are untouched, and both values are picked up by the next cached pass.
	 */
	private void resetStatusInCaches() {
		synchronized (mLock) {

			try {
				SQLiteDatabase db = mApplication.getWritableDatabase();

				String where = 
						"status" + "=" + 1;

				ContentValues values = new ContentValues();
				values.put("status", 0);
				db.update("app_log_cached", values, where, null);

			} catch (Exception e) {
				// ignore
			}
		}		
	}

	/**
	 * A delivered batch is deleted from the cache and never resent.
	 */
	private void onSuccessSubmitLogs(long id) {

		synchronized (mLock) {
			try {

				SQLiteDatabase db = mApplication.getWritableDatabase();
				String where = WHERE_COLUMN + id;
				db.delete("app_log_cached", where, null);

			} catch (Exception e) {
				// ignore
			}
		}
		
	}

	/**
	 * Status -1 keeps the batch for the next cached pass, which selects status != 1.
	 */
	private void onErrorSubmitLogs(long id) {
		
		synchronized (mLock) {
			try {
				SQLiteDatabase db = mApplication.getWritableDatabase();
				String where = WHERE_COLUMN + id;
	
				ContentValues values = new ContentValues();
				values.put("status", -1);
				db.update("app_log_cached", values, where, null);
	
			} catch (Exception e) {
				// ignore
			}
		}
		
	}
	
	@Override
	public void receivedResponse(WSRequest request) {
		
		// Only requests found in the map are handled; anything else is ignored and does not touch
		// the pending count.
		Object objId = mRequestQueue.get(request);
		if (objId != null) {

			long id = ((Long) objId).longValue();
			// Only a positive row id is deleted and unmapped; with any other id the entry stays in
			// the map, but the pending count still drops below.
			if (id > 0) {
				onSuccessSubmitLogs(id);
				mRequestQueue.remove(request);
			}			
			
			// The task thread's last callback quits its Looper, which ends Looper.loop() and lets
			// the thread finish.
			mPending.set(mPending.get() - 1);
			if (mPending.get() == 0) {
				Looper.myLooper().quit();
			}
		}

	}

	@Override
	public void receivedError(WSRequest request) {
		
		// Mirrors receivedResponse, except that the batch is marked -1 rather than deleted.
		Object objId = mRequestQueue.get(request);
		if (objId != null) {
			long id = (mRequestQueue.get(request)).longValue();
			if (id > 0) {
				onErrorSubmitLogs(id);
				mRequestQueue.remove(request);
			}
			mPending.set(mPending.get() - 1);
			if (mPending.get() == 0) {
				Looper.myLooper().quit();
			}
		}
		
	}

	
	/* *******************  i-n-n-e-r --- c-l-a-s-s ******************* */
	
	private class PostLogsTask extends Thread {

		public PostLogsTask() {
			super();
		}

		/**
		 * Loops only while a request is out; loop() returns once the last callback quits this
		 * thread's Looper.
		 */
		public void run() {
			// prepare runs before submitLogs so that the requests it submits have a Looper on this
			// thread to deliver their callbacks to.
			Looper.prepare();
			submitLogs();
			if (mPending.get() > 0) {
				Looper.loop();
			}
		}
	}
	
	private class PostCachedLogsTask extends Thread {

		public PostCachedLogsTask() {
			super();
		}

		public void run() {
			Looper.prepare();
			// If no cached rows qualify, the count stays 0 and the thread ends without looping.
			submitCachedLogs();
			if (mPending.get() > 0) {
				Looper.loop();
			}
		}
	}

	/**
	 * Only inserts one row and submits nothing, so unlike the other tasks it needs no Looper.
	 */
	private class AddLogTask extends Thread {

		private String mTag;
		private String mMessage;
		private long mTime;

		public AddLogTask(String tag, String message, long time) {

			super();

			mTag = tag;
			mMessage = message;
			mTime = time;

		}

		public void run() {

			saveLog(mTag, mMessage, mTime);

		}

	}

}
