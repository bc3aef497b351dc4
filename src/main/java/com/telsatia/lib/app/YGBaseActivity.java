/*
 * Launcher activity that goes fullscreen, plays a logo video on the first run, fills SQLite with
 * bundled feeds, leaderboard scores and app config on first launch, asks the server for the
 * current app config, and then starts the game activity. Content packages are tracked as tag/value
 * rows in the app_data table, keyed "<name>.package", "<name>.root" and "<name>.start_page", plus
 * the ".status", ".cache" and ".save" suffixes. The status value moves from 0 (needs download) to
 * 1 (downloading) to 2 (cached), and restoreContentPackage acts on it after each config fetch.
 * Downloads finish in receivedResponse, which stores the bytes and starts a RestoreContentsTask to
 * unzip them under the app data directory. The class also sends ActionObjects to matching intents,
 * opens market pages, and shows a one-at-a-time app review dialog.
 */
package com.telsatia.lib.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.VideoView;

import com.telsatia.lib.R;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.utils.FileUtils;
import com.telsatia.lib.widget.YGErrorDialog;
import com.telsatia.lib.ws.model.ActionObject;
import com.telsatia.lib.ws.model.AppActionObject;
import com.telsatia.lib.ws.model.AppConfigObject;
import com.telsatia.lib.ws.model.AppProfileObject;
import com.telsatia.lib.ws.model.ContentConfigArray;
import com.telsatia.lib.ws.model.ContentConfigObject;
import com.telsatia.lib.ws.model.FeedArray;
import com.telsatia.lib.ws.model.FeedObject;
import com.telsatia.lib.ws.model.LeaderboardActionObject;
import com.telsatia.lib.ws.model.LeaderboardScoreArray;
import com.telsatia.lib.ws.model.LeaderboardScoreObject;
import com.telsatia.lib.ws.model.MarketActionObject;
import com.telsatia.lib.ws.model.MarketObject;
import com.telsatia.lib.ws.model.UrlActionObject;
import com.telsatia.lib.ws.model.UserActionObject;
import com.telsatia.lib.ws.request.WSRequest;
import com.telsatia.lib.ws.request.WSRequestFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own callback for web-service requests and for the logo VideoView's player
 * events, so receivedResponse and receivedError must tell the config request apart from package
 * downloads by comparing request objects.
 */
public class YGBaseActivity extends Activity implements WSRequest.IWSRequestCallback, MediaPlayer.OnCompletionListener, 
MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
	/**
	 * Request codes for startActivityForResult; onActivityResult acts only on ACT_GAME, and
	 * openUserFlow passes ACT_USER_FLOW to the caller activity.
	 */
	public static final int		ACT_GAME = 101;
	public static final int		ACT_USER_FLOW = 102;
	public static final int		ACT_LEADERBOARD = 103;
	public static final int		ACT_MAIN_MENU = 104;
	public static final int		ACT_INVITE = 105;
	
	/**
	 * Suffixes added to a "<name>.package" tag: the status row holds the download state as an
	 * integer string, the cache row holds the path of the downloaded temp file, and save marks old
	 * rows renamed before a config update.
	 */
	private static final String PKG_SUFFIX_STATUS = ".status";
	private static final String PKG_SUFFIX_CACHE = ".cache";
	private static final String PKG_SUFFIX_SAVE = ".save";
	
	/**
	 * Raw resource id, turned into an android.resource URI in displayLogoSplash.
	 */
	protected static final int LOGO_VIDEO = R.raw.nom_logo;
	
	/**
	 * Set in init and again in each onStart, so it is non-null before any callback that uses it.
	 */
	protected YGApplication mApplication = null;	

	/**
	 * Starts true and is cleared only in onStart; startGameActivity does nothing while it is true.
	 */
	private boolean mPaused = true;
	/**
	 * Set once the game activity is launched, so a later onStart on this instance does not launch
	 * it a second time.
	 */
	private boolean mGameStarted = false;

	private WSRequest mrequestAppConfig;
	/**
	 * Maps each in-flight package download to its content name; containsValue stops a second
	 * download of the same name, and both request callbacks remove the entry.
	 */
	HashMap<WSRequest, String> mrequestQueueDownload = new HashMap<WSRequest, String>();
	
	/**
	 * Non-null only while the splash is shown; onLogoSplashCompleted nulls it, which also stops
	 * onPause and onResume from touching the video.
	 */
	private VideoView mvvLogo = null;
	
	protected int mAppReviewBackground = R.drawable.rating_bg;
	/**
	 * Non-null while a review dialog is open; the dismiss and cancel listeners reset it so
	 * promptAppReview can show a new one.
	 */
	protected Dialog mdlgAppReview = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 設定全螢幕模式
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature must run before any content view is set, which is why init (which
		// calls setContentView) comes after it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		init();
	}
	
	@Override
	protected void onDestroy() {
		// Only the config request is cancelled here; downloads held in mrequestQueueDownload are
		// not.
		if (mrequestAppConfig != null) {
			mrequestAppConfig.cancel();
		}

		// onStop, and so postLogs, runs before onDestroy, so queued logs are posted before this
		// cleanup.
		YGLogManager mgrLog = YGLogManager.getInstance();
		if (mgrLog != null) {
			mgrLog.cleanup();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Registering again on every start makes this instance the application's base activity
		// again, for example after returning from the game.
		mApplication = (YGApplication)getApplication();
		mApplication.setBaseActivity(this);
	
		// Remove notification from statusbar
		Intent intent = getIntent();
		if (intent != null) {
			// The extra defaults to -1 and only positive ids are cancelled, so a missing extra or
			// an id of 0 leaves the status bar alone.
			int notifId = intent.getIntExtra("NotificationId", -1);
			if (notifId > 0) {
				NotificationManager notifManager =
						(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
				notifManager.cancel(notifId);
				
				// 記錄 log
				if (notifId == 9999) {
					long now = System.currentTimeMillis();
					YGLogManager.getInstance().addLog("air.notification", "", now);
				}
			}
		}
			
		// Trace for an already-launched app: init calls onLogoSplashCompleted during onCreate
		// while mPaused is still true, so no game starts; here mPaused becomes false and the call
		// below starts the game.
		mPaused = false;

		if(mApplication != null && mApplication.isLaunched() && !mGameStarted){ // Logo video already played; skip it
			onLogoSplashCompleted();
		}
	}

	@Override
	protected void onStop() {
		mPaused = true;
		
		// Pending log entries are posted every time the activity leaves the screen.
		YGLogManager.getInstance().postLogs();
		
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (mvvLogo != null && !mvvLogo.isPlaying()) {
			// Video view will stop playing when resumed.
			// Just restart it
			mvvLogo.resume();
		}
	}

	@Override
	protected void onPause() {
		// Only a playing video is suspended; onResume resumes whenever the view still exists and
		// is not playing.
		if (mvvLogo != null && mvvLogo.isPlaying()) {
			mvvLogo.suspend(); // suspend現在播的影片
		}
		super.onPause();
	}

	/**
	 * Subclasses may override this to supply their own layout, but displayLogoSplash looks up
	 * R.id.vv_logo, so that view must exist whenever the splash is played.
	 */
	protected void setContentViewManually() {
		setContentView(R.layout.logo_screen);
	}

	/**
	 * Steps in order: set the layout, register with the application, start notifications, seed
	 * data on first launch, request config, then play the splash or go straight to the game.
	 */
	private void init() {
		setContentViewManually();

		mApplication = (YGApplication)getApplication();
		mApplication.setBaseActivity(this);

		// 啟動通知服務
		mApplication.startNotificationService();
		
		Preferences prefs = mApplication.getPreferences();
		// The first-launch tasks only start threads, so the flag is set before the seeding has
		// finished.
		if ( ! prefs.isInitialized() ) { // 第一次進入Intro才會進入此if判斷
			doFirstLaunchTasks();
			prefs.setAppInitialized(true);
		}
		// Runs on every create; the helper submits nothing while a config request is still
		// pending.
		loadApplicationConfigFromServer();
		
		if (mApplication.isLaunched()){ // Logo video already played; skip it
			onLogoSplashCompleted();
		}
		else {
			displayLogoSplash(); // Play the logo video first
		}
	}

	/**
	 * Three independent threads write to the database. The bundled config and the server config
	 * both pass through updateApplicationConfigOnLocalDatabase, whose version check writes only
	 * the first config with a higher version than the one stored.
	 */
	private void doFirstLaunchTasks() {
		// Load bundled feeds in background thread
		LoadBundledFeedsTask taskLoadFeeds = new LoadBundledFeedsTask();
		taskLoadFeeds.start();
		
		// Load bundled leaderboard in background thread
		LoadBundledLeaderboardTask taskLoadLeaderboard = new LoadBundledLeaderboardTask();
		taskLoadLeaderboard.start();		
		new LoadBundledApplicationConfigTask().start();
	}

	/**
	 * At most one config request exists at a time; the field is cleared in both callbacks. If the
	 * factory returns null, nothing is submitted and the next call tries again.
	 */
	private void loadApplicationConfigFromServer() {
		if (mrequestAppConfig == null) {
			WSRequestFactory requestFactory = mApplication.getRequestFactory();
			int		appId = mApplication.getAppId();
			int		yid = mApplication.getPlayer().getYoinkId();
			
			mrequestAppConfig = requestFactory.createRequestGetAppConfig(this, appId, yid);
			if (mrequestAppConfig != null) {
				mrequestAppConfig.submit();
			}			
		}
	}

	/**
	 * Example: contentName "nuf" reads the newest "nuf.package" URL, sets "nuf.package.status" to
	 * 1 and queues the request. If there is no URL, or a download for "nuf" is already queued, the
	 * method returns without doing anything.
	 */
	private void downloadContentsPackage(String contentName) {
		// Check if this package is downloading.
		if (mrequestQueueDownload.containsValue(contentName)) {
			// Yes. Don't need to download again
			return;
		}

		// Get package URL.
		String url = null;
		
		SQLiteDatabase db = mApplication.getWritableDatabase();

		String tag = contentName + ".package";
		String where = "tag=?";
		// If several rows share the tag, sorting by modifieded_time DESC makes moveToFirst pick
		// the most recently written URL.
		Cursor cur = db.query("app_data", null, where, new String[] { tag }, null, null, "modifieded_time DESC");
		if (cur != null && cur.moveToFirst()) {
			url = cur.getString(cur.getColumnIndex("value"));
		}
		if (cur != null) {
			cur.close();
		}
		
		if (url == null || url.length() == 0) {
			// No URL. Nothing to download.
			return;
		}

		// Create download request
		WSRequestFactory requestFactory = mApplication.getRequestFactory();
		// An image request is used to fetch the package; onPackageDownloaded later casts its
		// result to byte[].
		WSRequest request = requestFactory.createRequestGetImage(this, url);
		 
		if (request != null) {
			// Update downloading status 
			String	s = tag + PKG_SUFFIX_STATUS;
			ContentValues values = new ContentValues();
			values.put("value", String.valueOf(1));
			values.put("modifieded_time", System.currentTimeMillis());
			
			// Only an existing status row is updated, to 1; restoreContentPackage treats 1 like 0,
			// so a download interrupted by the app ending is started again on the next pass.
			db.update("app_data", values, where, new String[] { s });
			
			// Add request to queue.
			mrequestQueueDownload.put(request, contentName);
			
			// Submit request. 
			request.submit();
			
			// Logging
			YGLogManager.getInstance().addLog("nuf.update.start_downloading", contentName, System.currentTimeMillis());
		}
	}

	/**
	 * The result is cast to JSONObject. restoreContentPackage runs after every non-null result,
	 * even when the version check skipped the database update, so pending statuses are handled
	 * after each fetch.
	 */
	private void onApplicationConfigLoaded(WSRequest request) {
		Object result = request.getResult();
		if (result != null) {
			// Parse result to AppConfigObject.
			AppConfigObject latestConf = new AppConfigObject((JSONObject)result);

			if (latestConf != null) {
				// Update values in database
				updateApplicationConfigOnLocalDatabase(latestConf);
				
				// Restore/Update contents packages
				restoreContentPackage();
			}
		}
	}
	
	/**
	 * Parses the bundled raw config and feeds it through the same versioned update as the server
	 * config; a JSON error is logged and returns false before the database is touched.
	 */
	protected boolean loadBundledApplicationConfig() {
		String	defaultConfigJson = 
			FileUtils.raw2String(mApplication.getResources(), mApplication.getDefaultAppConfigResId());
		AppConfigObject config = null;
		try {
			config = new AppConfigObject(defaultConfigJson);
		} catch (JSONException e) {
			Log.e("YGBaseActivity", "Failed to load bundled default configs.");
			return false;
		}

		return updateApplicationConfigOnLocalDatabase(config);
	}

	/**
	 * For each content name, existing "<name>.*" rows are renamed with ".save", then fresh root,
	 * start_page, package and status-0 rows are inserted so the next restore pass downloads the
	 * package. File configs are then upserted by tag. Returns true only when the whole update was
	 * applied.
	 */
	private boolean updateApplicationConfigOnLocalDatabase(AppConfigObject config) {
		// Compare config version
		long latestVersion = config.getVersion();
		Preferences prefs = mApplication.getPreferences();
		long curVersion = prefs.getAppConfigVersion();
		// Example: stored version 3 and config version 3 return false with no writes; version 4
		// goes on, and 4 is stored only after both transactions finish.
		if (latestVersion <= curVersion) {
			// Current version is lastest one. No need to update config.
			return false;
		}
		
		ContentConfigArray contents = config.getContentConfigs();
		// A null or empty content list returns before any write and leaves the stored version
		// unchanged, so the same config is tried again on the next load.
		if (contents == null) {
			Log.e("YGBaseActivity", "Failed to load bundled default content configs.");
			return false;
		}
		
		int numContents = contents.length();
		if (numContents == 0) {
			Log.e("YGBaseActivity", "No content config.");
			return false;
		}
		
		SQLiteDatabase db = mApplication.getWritableDatabase();
		long now = System.currentTimeMillis();
		ContentValues values = new ContentValues();
		
		// Insert/update records
		db.beginTransaction();
		try {
			for (int i = 0; i < numContents; i++) {
				ContentConfigObject content = contents.get(i);
				if (content == null) 
					continue;

				String name = content.getName();

				// Rename all records of the contents to '[tag].save'
				String where = "tag like ?";
				// The pattern "name.%" matches every tag starting with the name and a dot; for
				// example "nuf.root" becomes "nuf.root.save" and "nuf.package.status" becomes
				// "nuf.package.status.save".
				Cursor cur = db.query("app_data", null, where, new String[] { name + ".%" }, null, null, null);
				if (cur != null && cur.moveToFirst()) {
					do {
						String tag = cur.getString(cur.getColumnIndex("tag"));
						values.clear();
						values.put("tag", tag + PKG_SUFFIX_SAVE);
						values.put("modifieded_time", now);
						
						where = "tag=?";
						db.update("app_data", values, where, new String[] { tag });
					} while (cur.moveToNext());
				}
				if (cur != null) {
					cur.close();
				}
				
				// Set root of the contents
				String value = content.getRoot();
				if (value != null) {
					String	tag = name + ".root";
					values.clear();
					values.put("tag", tag);
					values.put("value", value);
					values.put("type", "text");
					values.put("created_time", now);
					values.put("modifieded_time", now);
		
					// Insert failures here and below are ignored and do not stop the transaction.
					if (db.insert("app_data", null, values) <= 0) {
						// Failed to insert record to database
					}
				}

				// Set start page of the contents
				value = content.getStartPage();
				if (value != null) {
					String	tag = name + ".start_page";
					values.clear();
					values.put("tag", tag);
					values.put("value", value);
					values.put("type", "text");
					values.put("created_time", now);
					values.put("modifieded_time", now);
		
					if (db.insert("app_data", null, values) <= 0) {
						// Failed to insert record to database
					}
				}
				
				// Set package URL of the contents
				value = content.getPackageUrl();
				if (value != null) {
					String	tag = name + ".package";
					values.clear();
					values.put("tag", tag);
					values.put("value", value);
					values.put("type", "text");
					values.put("created_time", now);
					values.put("modifieded_time", now);
		
					if (db.insert("app_data", null, values) <= 0) {
						// Failed to insert record to database
					}
					
					// Update package status
					tag = name + ".package" + PKG_SUFFIX_STATUS;
					values.clear();
					values.put("tag", tag);
					values.put("value", 0);
					values.put("type", "integer");
					values.put("created_time", now);
					values.put("modifieded_time", now);
					
					if (db.insert("app_data", null, values) <= 0) {
						// Failed to insert record to database
					}					
				}
				else {
					// Delete saved contents package
					String where1 = "tag like ?"; 
					// With no package URL, the ".save" copies for this name are deleted, for
					// example "nuf.root.save" matched by "nuf.%.save".
					db.delete("app_data", where1, new String[] { name + ".%" + PKG_SUFFIX_SAVE });					
				}
			}
			
			db.setTransactionSuccessful();
		}
		catch (Exception ex) {
			return false;
		}
		finally {
			db.endTransaction();
		}

		// Update file locations
		ContentConfigArray files = config.getFileConfigs();
		if (files != null) {
			int numFiles = files.length();
			db.beginTransaction();
			try {
				for (int i = 0; i < numFiles; i++) {
					ContentConfigObject file = files.get(i);
					if (file == null) 
						continue;

					String name = file.getName();
					String value = file.getPackageUrl();
					if (value != null) {
						String	tag = name + ".package";
						
						values.clear();
						values.put("tag", tag);
						values.put("value", value);
						values.put("type", "text");
						values.put("modifieded_time", now);
						
						String where = "tag=?";
						int count = db.update("app_data", values, where, new String[] { tag });
						if (count < 1) {
							// Not existed. Insert new record.
							values.put("created_time", now);
							
							db.insert("app_data", null, values);
						}
					}
				}
				
				db.setTransactionSuccessful();
			}
			catch (Exception ex) {
				return false;
			}
			finally {
				db.endTransaction();
			}
		}
		
		// Update application config version
		prefs.setAppConfVersion(latestVersion);
		
		return true;
	}
	
	/**
	 * Replaces the whole feeds table with the bundled feeds. Entries with a null message are
	 * skipped, and a JSON error returns false before the table is cleared.
	 */
	private boolean loadBundledFeeds() {
		String	defaultFeedsJson = 
			FileUtils.raw2String(mApplication.getResources(), mApplication.getDefaultFeedsResId());
		FeedArray feeds = null;
		try {
			feeds = new FeedArray(defaultFeedsJson);
		} catch (JSONException e) {
			Log.e("YGBaseActivity", "Failed to load bundled default feeds.");
			return false;
		}
		
		// Get number of feeds.
		int numFeeds = feeds.length();
		SQLiteDatabase db = mApplication.getWritableDatabase();

		// Insert/update records as transaction.
		db.beginTransaction();
		// The delete below runs inside the transaction, so an exception in the insert loop also
		// restores the old feed rows.
		long now = System.currentTimeMillis();
		ContentValues values = new ContentValues();

		// Remove old record first.
		db.delete("feeds", null, null);
		try {
			for (int i = 0; i < numFeeds; i++) {
				FeedObject feed = feeds.get(i);
				values.clear();

				String message = feed.getMessage();
				if (message != null) {
					values.put("message", message);
					values.put("feed_id", feed.getId());
					values.put("params", feed.getActionParams() == null ? null : feed.getActionParams().toString());
					values.put("photo_url", feed.getPhotoUrl());
					values.put("type", feed.getFeedAction());
					values.put("created_time", now);
					values.put("modifieded_time", now);
					values.put("server_time", now);
					
					if (db.insert("feeds", null, values) <= 0) {
						// Failed.
						Log.e("YGBaseActivity", "loadBundledFeeds: Failed to store feed record to database.");
					}
				}
			}
			
			// End of transaction.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			return false;
		} finally {
			db.endTransaction();
		}
		
		return true;
	}

	/**
	 * Same replace-all pattern as loadBundledFeeds, for leaderboard_scores; every score is
	 * inserted, with empty photo columns.
	 */
	private boolean loadBundledLeaderboard() {
		String	defaultScoreJson = 
				FileUtils.raw2String(mApplication.getResources(), mApplication.getDefaultLeaderboardResId());
		LeaderboardScoreArray scores = null;
		try {
			scores = new LeaderboardScoreArray(defaultScoreJson);
		} catch (JSONException e) {
			return false;
		}
		
		// Get number of scores.
		int numScores = scores.length();
		SQLiteDatabase db = mApplication.getWritableDatabase();

		// Insert/update records as transaction.
		db.beginTransaction();
		long now = System.currentTimeMillis();
		ContentValues values = new ContentValues();

		// Remove old record first.
		db.delete("leaderboard_scores", null, null);
		try {
			for (int i = 0; i < numScores; i++) {
				LeaderboardScoreObject score = scores.get(i);
				values.clear();

				values.put("leaderboard_type", score.getScoreType());
				values.put("yoink_id", score.getYoinkId());
				values.put("play_id", score.getPlayId());
				values.put("nick_name", score.getNickName());
				values.put("first_name", score.getFirstName());
				values.put("last_name", score.getLastName());
				values.put("score", score.getScore());
				values.put("global_rank", score.getGlobalRank());
				values.put("friend_rank", score.getFriendRank());
				values.put("photo_1", "");
				values.put("photo_2", "");
				values.put("created_time", now);
				values.put("modifieded_time", now);
				values.put("server_time", now);

				if (db.insert("leaderboard_scores", null, values) <= 0) {
					// Failed.
					Log.e("YGBaseActivity", "loadBundledFeeds: Failed to store score record to database.");
				}
			}
			
			// End of transaction.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			return false;
		} finally {
			db.endTransaction();
		}
		
		return true;
	}

	/**
	 * Writes the downloaded bytes to a unique "ygpkg*.tmp" file in the cache directory and stores
	 * its absolute path in "<name>.package.cache". Returns true only when that row was inserted;
	 * if the insert fails, the temp file is deleted.
	 */
	private boolean onPackageDownloaded(WSRequest request, String contentName) {
		boolean	bStored = false;
		
		byte[] pkg = (byte[])request.getResult();
		if (pkg == null) {
			return bStored;
		}
		
		// Create temp file in cache dir.
		File cacheDir = getCacheDir();
		File cacheFile = null;
		try {
			cacheFile = File.createTempFile("ygpkg", ".tmp", cacheDir);
		} catch (IOException e) {
			// Failed to create cache file.
			return false;
		}
		
		String absPath = cacheFile.getAbsolutePath();		
		if (!FileUtils.exportToFile(absPath, pkg)) {
			return false;
		}

		// Save file path to database
		SQLiteDatabase db = mApplication.getWritableDatabase();
		
		String tag = contentName + ".package" + PKG_SUFFIX_CACHE;
		long now = System.currentTimeMillis();
		ContentValues values = new ContentValues();
		values.put("tag", tag);
		values.put("value", absPath);
		values.put("type", "text");
		values.put("created_time", now);
		values.put("modifieded_time", now);

		if (db.insert("app_data", null, values) <= 0) {
			// Failed to insert record to database; drop the cache file
			cacheFile.delete();
		}
		else {
			bStored = true;
		}
		
		return bStored;
	}

	/**
	 * Scans every status row and acts on its value: 0 or 1 starts a download, 2 starts a
	 * background restore, 3 clears cached data, and any other value is ignored. Values must parse
	 * as integers. The method returns true in all cases.
	 */
	public boolean restoreContentPackage() {
		// Get all contents and it's status
		SQLiteDatabase db = mApplication.getWritableDatabase();

		String where = "tag like '%package" + PKG_SUFFIX_STATUS + "'";
		Cursor curContent = db.query("app_data", null, where, null, null, null, null);
		if (curContent != null && curContent.moveToFirst()) {
			do {
				String tag = curContent.getString(curContent.getColumnIndex("tag"));
				// The content name is the text before the first dot, for example
				// "nuf.package.status" gives "nuf".
				String contentsName = tag.substring(0, tag.indexOf("."));			
				
				switch (Integer.parseInt(curContent.getString(curContent.getColumnIndex("value")))) {
				case 0: 
				case 1: 
					// Needs update, or its download was cut off (the app ended while downloading)
					downloadContentsPackage(contentsName);
					break;

				case 2: 
					// Cached. Start restore contents in background thread
					RestoreContentsTask taskRestoreContents = new RestoreContentsTask(contentsName);
					taskRestoreContents.start();
					break;
					
				case 3: 
					// Need to delete cached packages 
					deleteCachedContents(contentsName);
					break;
				}
			} while (curContent.moveToNext());
		}
		if (curContent != null) {
			curContent.close();
		}

		return true;
	}

	/**
	 * Unzips the cached package into the directory named by "<name>.root" under the app data
	 * directory. Example: root "updates/nuf/www" creates "updates" and "nuf" if they are missing,
	 * wipes and recreates "www", and extracts the package there. Returns false if the cache row or
	 * root row is missing, the root is outside the data directory, or the package cannot be
	 * opened.
	 */
	public boolean restoreContentPackage(String contentName) {
		//////////////////////////////////////////////////////////////////////////
		// Get package URL
		SQLiteDatabase db = mApplication.getWritableDatabase();

		String tag = contentName + ".package" + PKG_SUFFIX_CACHE;
		String where = "tag=?";
		
		Cursor cur = db.query("app_data", null, where, new String[] { tag }, null, null, null);
		if (cur == null || !cur.moveToFirst()) {
			// No package available.
			if (cur != null) {
				cur.close();
			}
			return false;
		}
		
		String packageUrl = cur.getString(cur.getColumnIndex("value"));
		if (cur != null) {
			cur.close();
		}
		
		if (packageUrl.startsWith("/")) {
			packageUrl = "file://" + packageUrl;
		}
		
		//////////////////////////////////////////////////////////////////////////
		// Get root of the contents
		tag = contentName + ".root";
		where = "tag=?";

		cur = db.query("app_data", null, where, new String[] { tag }, null, null, null);
		if (cur == null || !cur.moveToFirst()) {
			if (cur != null) {
				cur.close();
			}
			return false; // "root" not found
		}

		String root = cur.getString(cur.getColumnIndex("value"));

		if (cur != null) {
			cur.close();
		}

		if (root == null) {
			return false;
		}

		File appDataDir = new File(getApplicationInfo().dataDir);
		// Canonical paths resolve ".." and symbolic links, so a root of "../x" resolves outside
		// the data directory and is rejected. A root of "" or "." resolves to the data directory
		// itself and is rejected too.
		if (!isInsideDirectory(appDataDir, new File(appDataDir, root))) {
			return false; // "root" points outside of the application folder
		}
		
		//////////////////////////////////////////////////////////////////////////
		// Get package InputStream
		InputStream isZip = null;
		try {
			URL url = new URL(packageUrl);
			// The stream is opened before any directory is changed, so a missing cache file
			// returns false and leaves the old contents in place.
			isZip = url.openConnection().getInputStream();
		} catch (FileNotFoundException e) {
			return false;
		} catch (MalformedURLException e) {
			return false;
		} catch (IOException e) {
			return false;
		}

		//////////////////////////////////////////////////////////////////////////
		// Create folders if needed
		StringBuilder updatesDirPath = new StringBuilder(getApplicationInfo().dataDir);

		String[] dirNames = root.split("/");
		int	numDirs = dirNames.length;

		// The loop stops one segment short and creates only parent directories, one level at a
		// time; the last segment is the target and is handled below.
		for (int i = 0; i < numDirs-1; i++) {
			updatesDirPath.append("/");
			updatesDirPath.append(dirNames[i]);

			File updatesDir = new File(updatesDirPath.toString());
			if (!updatesDir.exists()) {
				updatesDir.mkdir();
			}
		}

		// Delete old contents package
		updatesDirPath.append("/");
		updatesDirPath.append(dirNames[numDirs-1]);
		File updatesDir = new File(updatesDirPath.toString());
		// An existing target is removed before mkdir so the extraction goes into a fresh
		// directory.
		if (updatesDir.exists()) {
			FileUtils.deleteFile(updatesDir);
		}

		updatesDir.mkdir();

		// Unzip contents to update folder
		FileUtils.unzipFileByInputStream(isZip, updatesDirPath.toString());

		// The zip stream is closed only after extraction, and a failure to close it is ignored.
		try {
			isZip.close();
		} catch (IOException e) {
		}

		return true;
	}	

	/**
	 * The target must lie strictly below the base. Adding the separator stops "/data/app2" from
	 * matching the base "/data/app", and any IOException gives false.
	 */
	private static boolean isInsideDirectory(File baseDir, File target) {
		try {
			String basePath = baseDir.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			return targetPath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Called after a successful restore or for status 3. It deletes the ".save" rows and the
	 * status row, so restoreContentPackage no longer sees this content, then deletes the cached
	 * file and its ".cache" row.
	 */
	private void deleteCachedContents(String contentName) {
		SQLiteDatabase db = mApplication.getWritableDatabase();
		
		// Remove saved package
		String where = "tag like ?"; 
		db.delete("app_data", where, new String[] { contentName + ".%" + PKG_SUFFIX_SAVE });

		// Remove status
		where = "tag=?"; 
		String[] whereArgs = new String[] { contentName + ".package" + PKG_SUFFIX_STATUS };
		// A zero count means no status row matched this tag.
		if (db.delete("app_data", where, whereArgs) == 0) {
			// No record deleted. Update the status as finished.
			ContentValues values = new ContentValues();
			values.put("value", String.valueOf(3));
			values.put("modifieded_time", System.currentTimeMillis());
			db.update("app_data", values, where, whereArgs);			
		}	
		
		// Get cache file path
		String	absPath = null;
		where = "tag=?";
		// whereArgs now names the cache row; the final delete reuses it after the file has been
		// removed.
		whereArgs = new String[] { contentName + ".package" + PKG_SUFFIX_CACHE };
		Cursor cur = db.query("app_data", null, where, whereArgs, null, null, "modifieded_time DESC");
		if (cur != null && cur.moveToFirst()) {
			absPath = cur.getString(cur.getColumnIndex("value"));
		}
		if (cur != null) {
			cur.close();
		}
		
		// Delete cache file
		if (absPath != null) {
			File cacheFile = new File(absPath);
			if (cacheFile.exists()) {
				FileUtils.deleteFile(cacheFile);
			}
		}
		
		// Delete record
		db.delete("app_data", where, whereArgs);
	}
	
	/**
	 * When the game activity returns, this activity finishes too, so leaving the game also closes
	 * the launcher; other request codes are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case ACT_GAME: // Game activity returned
			finish();
			break;
		}
	}
	
	/**
	 * The caller starts the user flow, so the result goes back to the caller rather than to this
	 * activity.
	 */
	public void openUserFlow(Activity callerActivity) {
		if (callerActivity == null) {
			throw new IllegalArgumentException("The argument 'callerActivity' cannot be null");
		}
		
		Intent intent = new Intent(callerActivity, mApplication.getUserFlowActitityClass());		
		callerActivity.startActivityForResult(intent, ACT_USER_FLOW);
	}

	public void openUserFlow(Activity callerActivity, String contentsName) {
		if (callerActivity == null) {
			throw new IllegalArgumentException("The argument 'callerActivity' cannot be null");
		}

		Intent intent = new Intent(callerActivity, mApplication.getUserFlowActitityClass());
		// A null contentsName behaves like the one-argument overload. "nuf_fb", compared without
		// regard to case, also gets AuthType 2.
		if (contentsName != null) {
			intent.putExtra("UserflowName", contentsName);			
			if (contentsName.equalsIgnoreCase("nuf_fb")) {
				// Only support Facebook authentication
				intent.putExtra("AuthType", 2);
			}
		}
		callerActivity.startActivityForResult(intent, ACT_USER_FLOW);
	}

	/**
	 * While paused, nothing starts and mGameStarted stays false, so the next onStart tries again.
	 */
	public void startGameActivity() {
		Intent intent = new Intent(this, mApplication.getGameActitityClass());
		
		if (!mPaused) {
			startActivityForResult(intent, ACT_GAME);
			mGameStarted = true;
		}
	}
	
	/**
	 * Reached from video completion, a failed start, a playback error, or from init and onStart
	 * when the splash has already played. Only onCompletion marks the app as launched, so after an
	 * error the splash plays again on the next launch.
	 */
	private void onLogoSplashCompleted() {
		// Hide the logo video
		if (mvvLogo != null) {
			// The fade-out starts, but the view is set to GONE right away.
			Animation animFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);

			mvvLogo.startAnimation(animFadeOut);
			mvvLogo.setVisibility(View.GONE);

			mvvLogo = null;
		}

		startGameActivity();
	}

	/**
	 * Reads from the readable database and returns the newest "<name>.package" value, or null if
	 * there is none.
	 */
	private String getPackagePath(String name) {
		String	path = null;
		
		// Get package path
		SQLiteDatabase db = mApplication.getReadableDatabase();

		String tag = name + ".package";
		String where = "tag=?";
		Cursor cur = db.query("app_data", null, where, new String[] { tag }, null, null, "modifieded_time DESC");
		if (cur != null && cur.moveToFirst()) {
			path = cur.getString(cur.getColumnIndex("value"));
		}
		if (cur != null) {
			cur.close();
		}
		
		return path;
	}
	
	/**
	 * Show error dialog
	 */
	protected void showErrorDialog() {
		// Pressing OK finishes this activity.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getText(R.string.download_error_title));
		dialog.setMessage(getText(R.string.download_error_text));
		dialog.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int whichButton){
                       finish();
                   }
                });
		dialog.create();
		dialog.show();
	}
	
	/**
	 * Worker thread that prepares its own Looper, submits an app-profile request, and loops until
	 * one of its callbacks quits. The resulting intent, or null, is posted to
	 * mhandlerMarketLauncher, which runs on the thread that built the activity.
	 */
	private class LaunchMarketTask extends Thread implements WSRequest.IWSRequestCallback {
		private WSRequest mrequestAppProfile = null;
		private String mMarket;
		private int mAppId;
		
		public LaunchMarketTask(int appId, String market) {
			mMarket = market;
			mAppId = appId;
		}
		
		@Override
		public void run() {
			// A Looper must be prepared before Looper.loop below, and this thread's looper is the
			// one the callbacks quit.
			Looper.prepare();
			
			YGApplication app = (YGApplication)getApplication();
			WSRequestFactory requestFactory = app.getRequestFactory();
			
			mrequestAppProfile = requestFactory.createRequestGetAppProfile(this, mAppId);
			if (mrequestAppProfile != null) {
				mrequestAppProfile.submit();
			}
			else {
				// Without a request the error path quits the loop below at once.
				receivedError(null);
			}
			
			Looper.loop();
		}

		/**
		 * Any parse failure, a missing market entry or a bad URI leaves intent null, and the
		 * handler then shows the "coming soon" dialog instead of opening a market.
		 */
		@Override
		public void receivedResponse(WSRequest request) {
			Intent intent = null;
			
			Object result = request.getResult();
			if (result != null) {
				// Parse result to AppProfileObject.
				AppProfileObject	appData = new AppProfileObject((JSONObject)result);
				if (appData != null) {
					ActionObject actionObj = appData.getActionData();
					MarketActionObject marketAction = null;
					try {
						marketAction = new MarketActionObject(actionObj.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (marketAction != null) {
						// A null market name uses the action's own intent; otherwise the named
						// market's URL is parsed and forced to ACTION_VIEW in a new task.
						if (mMarket == null) {
							intent = marketAction.generateIntent(YGBaseActivity.this);
						}
						else {
							MarketObject market = marketAction.getMarket(mMarket);
							if (market != null) {
								String url = market.getUrl();
								try {
									intent = Intent.parseUri(url, 0);
									intent.setAction(Intent.ACTION_VIEW);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								} catch (URISyntaxException e) {
								}
							}
						}
					}
				}
			}

			// The message is sent before quitting the looper of the thread this callback runs on,
			// which ends Looper.loop in run.
			Message msg = new Message();
			msg.obj = intent;
			mhandlerMarketLauncher.sendMessage(msg);
			Looper.myLooper().quit();
		}

		@Override
		public void receivedError(WSRequest request) {
			Message msg = new Message();
			msg.obj = null;
			mhandlerMarketLauncher.sendMessage(msg);
			Looper.myLooper().quit();			
		}
		
	}
	
	/**
	 * Downloads are checked first, by looking up the request in the queue; only a request missing
	 * from the queue is compared with the config request.
	 */
	@Override
	public void receivedResponse(WSRequest request) {
		String contentName = mrequestQueueDownload.get(request);
		if (contentName != null) {
			// Save downloaded package.
			if (onPackageDownloaded(request, contentName)) {
				// Update package status
				SQLiteDatabase db = mApplication.getWritableDatabase();
				String where = "tag=?"; 
				ContentValues values = new ContentValues();
				// Status 2 is written before the restore thread starts, so if the app ends
				// mid-restore, the next restoreContentPackage pass restores from the cache again.
				values.put("value", String.valueOf(2));
				values.put("modifieded_time", System.currentTimeMillis());
				db.update("app_data", values, where, new String[] { contentName + ".package" + PKG_SUFFIX_STATUS });
				
				// Logging
				YGLogManager.getInstance().addLog("nuf.update.downloaded", contentName, System.currentTimeMillis());
				
				// Update the existing contents in a background thread.
				RestoreContentsTask taskRestoreContents = new RestoreContentsTask(contentName);
				taskRestoreContents.start();
			}
			else {
				// Update failed. Reset package status
				SQLiteDatabase db = mApplication.getWritableDatabase();
				String where = "tag=?"; 
				ContentValues values = new ContentValues();
				// Resetting to 0 makes the next restoreContentPackage pass download again.
				values.put("value", String.valueOf(0));
				values.put("modifieded_time", System.currentTimeMillis());
				db.update("app_data", values, where, new String[] { contentName + ".package" + PKG_SUFFIX_STATUS });
			}
			
			// Remove request from queue
			mrequestQueueDownload.remove(request);
		}
		else if (request == mrequestAppConfig) {
			// Application config loaded from server.
			onApplicationConfigLoaded(request);
			mrequestAppConfig = null;
		}
	}

	/**
	 * A failed download goes back to status 0 for a retry, and a failed config request clears the
	 * field so the next create can submit a new one.
	 */
	@Override
	public void receivedError(WSRequest request) {
		String contentName = mrequestQueueDownload.get(request);
		if (contentName != null) {
			// Update package status
			SQLiteDatabase db = mApplication.getWritableDatabase();
			String where = "tag=?"; 
			ContentValues values = new ContentValues();
			values.put("value", String.valueOf(0));
			values.put("modifieded_time", System.currentTimeMillis());
			db.update("app_data", values, where, new String[] { contentName + ".package" + PKG_SUFFIX_STATUS });
			
			// Remove from queue.
			mrequestQueueDownload.remove(request);
		}
		else if (request == mrequestAppConfig) {
			// Failed to load application config from server. 
			request.getResult();
			mrequestAppConfig= null;
		}
	}
	
	/**
	 * Only sets the source and listeners; playback starts in onPrepared once the player is ready.
	 */
	private void displayLogoSplash() {
		mvvLogo = (VideoView)findViewById(R.id.vv_logo);
		mvvLogo.setVisibility(View.VISIBLE);
		
		// The URI is built from the package name and the raw resource id of LOGO_VIDEO.
		mvvLogo.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + LOGO_VIDEO));
        mvvLogo.setOnCompletionListener(this);
        mvvLogo.setOnPreparedListener(this);
        mvvLogo.setOnErrorListener(this);
	}

    /**
     * This is the only path that marks the app launched, so the splash is skipped on later
     * launches only after the video has played to the end.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
    	// Mark that the first launch work has finished, so user won't see the
		// LOGO video next time.
    	mApplication.markLaunched();

    	onLogoSplashCompleted();
    }

	/**
	 * If start throws IllegalStateException, the splash is skipped and the game starts.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		try {
			mp.start();
		}
		catch (IllegalStateException e) {
			onLogoSplashCompleted();
		}
	}

	/**
	 * Returning true tells MediaPlayer the error was handled, so onCompletion is not also called
	 * and markLaunched does not run.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		onLogoSplashCompleted();
		
		return true;
	}

	/**
	 * Runs loadBundledApplicationConfig off the UI thread; its boolean result is dropped.
	 */
	public class LoadBundledApplicationConfigTask extends Thread {
		@Override
		public void run() {
			loadBundledApplicationConfig();
		}
	}
	
	/**
	 * Runs loadBundledFeeds off the UI thread; its result is dropped.
	 */
	public class LoadBundledFeedsTask extends Thread {
		@Override
		public void run() {
			loadBundledFeeds();
		}
	}

	/**
	 * Runs loadBundledLeaderboard off the UI thread; its result is dropped.
	 */
	public class LoadBundledLeaderboardTask extends Thread {
		@Override
		public void run() {
			loadBundledLeaderboard();
		}
	}

	/**
	 * Unzips one content package on a worker thread. Cleanup runs only on success, so a failed
	 * restore leaves the status at 2 and the next restoreContentPackage pass tries again.
	 */
	public class RestoreContentsTask extends Thread {
		private String	mContentsName = null;

		public RestoreContentsTask(String contentsName) {
			if (contentsName == null) {
				throw new IllegalArgumentException("The argument 'contentsName' cannot be null");
			}

			mContentsName = contentsName;			
		}
		
		@Override
		public void run() {
			if (restoreContentPackage(mContentsName)) {
				// Logging
				YGLogManager.getInstance().addLog("nuf.update.updated", mContentsName, System.currentTimeMillis());
				
				// Remove saved packages and package status, and delete cached package.
				deleteCachedContents(mContentsName);
			}
		}
	}
	
	/**
	 * Overridable hook that supplies the image shown in the review dialog's iv_bg view.
	 */
	protected int getAppReviewBackgroundResId() {
		return R.drawable.rating_bg;
	}

	/**
	 * Shows nothing if a dialog is already open or the application says not to prompt. YES opens
	 * the market page and NO both stop future prompts; LATER and CLOSE only dismiss, so the prompt
	 * can appear again.
	 */
	public void promptAppReview(Context context) {
		if (mdlgAppReview != null) {
			// There is a prompt dialog showing.
			return;
		}
		
		if (!mApplication.shouldPromptAppReview()) {
			// Don't need to prompt review.
			return;
		}
		
		// The dialog is built with the given context, which need not be this activity.
		mdlgAppReview = new Dialog(context, R.style.PopupDialog);
		mdlgAppReview.setContentView(R.layout.rating_prompt);
	
		// Initialize background		
		ImageView iv = (ImageView)mdlgAppReview.findViewById(R.id.iv_bg);
		iv.setImageResource(getAppReviewBackgroundResId());
	
		// Bind listener to "YES" button
		ImageButton btn = (ImageButton)mdlgAppReview.findViewById(R.id.btn_yes);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Logging
				YGLogManager.getInstance().addLog("review.prompt.yes", "", System.currentTimeMillis());
				
				// The market page is for the application's own package, opened with this activity
				// as host.
				launchMarketPlace(mApplication.getPackageName());
	
				mApplication.neverPromptAppReview();
	
				// Dismiss dialog
				if (mdlgAppReview != null) {
					mdlgAppReview.dismiss();
				}
			}
		});
	
		// Bind listener to "NO" button
		ImageButton btn1 = (ImageButton)mdlgAppReview.findViewById(R.id.btn_no);
		btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Logging
				YGLogManager.getInstance().addLog("review.prompt.no", "", System.currentTimeMillis());
				
				mApplication.neverPromptAppReview();
	
				// Dismiss dialog
				if (mdlgAppReview != null) {
					mdlgAppReview.dismiss();
				}
			}
		});
	
		// Bind listener to "LATER" button
		ImageButton btn2 = (ImageButton)mdlgAppReview.findViewById(R.id.btn_later);
		// LATER only logs and dismisses; it does not call neverPromptAppReview.
		btn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Logging
				YGLogManager.getInstance().addLog("review.prompt.later", "", System.currentTimeMillis());
				
				// Dismiss dialog
				if (mdlgAppReview != null) {
					mdlgAppReview.dismiss();
				}
			}
		});
	
		// Bind listener to "CLOSE" button
		ImageButton btn3 = (ImageButton)mdlgAppReview.findViewById(R.id.btn_close);
		btn3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Logging
				YGLogManager.getInstance().addLog("review.prompt.close", "", System.currentTimeMillis());
				
				// Dismiss dialog
				if (mdlgAppReview != null) {
					mdlgAppReview.dismiss();
				}
			}
		});
	
		mdlgAppReview.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Logging
				YGLogManager.getInstance().addLog("review.prompt.cancel", "", System.currentTimeMillis());
				
				mdlgAppReview = null;
			}
		});
	
		// Every dismissal, from any button, clears the field; onCancel above also clears it after
		// logging.
		mdlgAppReview.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mdlgAppReview = null;
			}
		});
	
		// Display dialog
		mdlgAppReview.show();
		
		// Logging
		YGLogManager.getInstance().addLog("review.prompt", "", System.currentTimeMillis());
	}

	/**
	 * Created during field initialisation, so it posts to the thread that constructed the
	 * activity. A message holding an intent starts it; a null object shows the "coming soon"
	 * dialog.
	 */
	private Handler mhandlerMarketLauncher = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Intent intentMarket = (Intent)msg.obj;
			if (intentMarket != null) {
				// Launch the market
				startActivity(intentMarket);
			}
			else {
				// Show 'Coming soon' dialog
				Context host = mApplication.getAIRGameActivity();
				// The dialog goes on the registered AIR game activity when there is one, otherwise
				// on this activity; exceptions from showing it are swallowed.
				if (host == null) {
					host = YGBaseActivity.this;
				}

				try {
					YGErrorDialog   dialog = new YGErrorDialog(host);
					dialog.setBackgroundImage(R.drawable.market_coming_soon);
					dialog.show();
				}
				catch (Exception ex) {
					
				}
			}
		}
	};
	
	/**
	 * A null action does nothing and a null context falls back to this activity. Unknown types do
	 * nothing. In cases 21, 22 and 23, an ActivityNotFoundException is not caught and reaches the
	 * caller.
	 */
	public void doAction(Context context, ActionObject action) {
		if (action == null) {
			return;
		}
		
		Context host = context;
		if (host == null) {
			host = this;
		}
		
		// The type decides which typed action toTypedActionObject is cast to: 11 market, 1 app, 12
		// URL, 21 user, 22 leaderboard, 23 app profile.
		int type = action.getType();
		switch (type) {
		case 11 : {
			// Launch market
			MarketActionObject marketAction = (MarketActionObject)action.toTypedActionObject();
			Intent intent = marketAction.generateIntent(host);
			if (intent != null) {
				try {
					host.startActivity(intent);
				}
				catch (ActivityNotFoundException ex) {
				}
				catch (Exception e) {
				}
			}
			else {
				// Show 'Coming soon' dialog
				try {
					YGErrorDialog   dialog = new YGErrorDialog(host);
					dialog.setBackgroundImage(R.drawable.market_coming_soon);
					dialog.show();
				}
				catch (Exception ex) {
				}				
			}
			break;
		}
		
		case 1 : {
			// Launch app
			AppActionObject appAction = (AppActionObject)action.toTypedActionObject();
			Intent intent = appAction.generateIntent(host);
			try {
				host.startActivity(intent);
			}
			catch (ActivityNotFoundException ex) {
				// App not installed. Open app profile activity.
				Intent intent1 = new Intent(host, AppProfileActivity.class);
				// The fallback passes the app id in the "AppId" extra to AppProfileActivity.
				int id = appAction.getAppId();
				intent1.putExtra("AppId", id);
				host.startActivity(intent1);
			}
			break;
		}
		
		case 12 : {
			// Open URL
			UrlActionObject urlAction = (UrlActionObject)action.toTypedActionObject();
			Intent intent = urlAction.generateIntent(host);
			try {
				host.startActivity(intent);
			}
			catch (ActivityNotFoundException ex) {
			}
			break;
		}
		case 21 : {
			// Open user
			UserActionObject userAction = (UserActionObject)action.toTypedActionObject();
			Intent intent = userAction.generateIntent(host);
			host.startActivity(intent);
			break;
		}
		case 22 : {
			// Open leaderboard
			LeaderboardActionObject leaderboardAction = (LeaderboardActionObject)action.toTypedActionObject();
			Intent intent = leaderboardAction.generateIntent(host);
			host.startActivity(intent);
			break;			
		}
		case 23 : {
			// Open app profile
			AppActionObject appAction = (AppActionObject)action.toTypedActionObject();
			Intent intent = appAction.generateIntent(host);
			host.startActivity(intent);
			break;
		}
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// Methods to open Android Market
	////////////////////////////////////////////////////////////////////////////	
	public void launchMarketPlace(Context context, String packageId) {
		// A null or empty package id does nothing.
		if (packageId == null || packageId.length() == 0) {
			return;
		}
		
		String url = "market://details?id=" + packageId;
		
		launchAppWithUri(context, url);
	}
	
	public void launchMarketPlace(String packageId) {
		launchMarketPlace(this, packageId);
	}
	
	/**
	 * A null or empty uri does nothing. A bad URI and a missing handler are both swallowed, so the
	 * caller gets no signal of failure.
	 */
	public void launchAppWithUri(Context context, String uri) {
		if (uri == null || uri.length() == 0) {
			return;
		}

		Context host = context;
		if (host == null) {
			host = YGBaseActivity.this;
		}

		try {
			Intent intent = Intent.parseUri(uri, 0);
			intent.setAction(Intent.ACTION_VIEW);
			// setFlags replaces any flags parsed from the uri; FLAG_ACTIVITY_NEW_TASK is needed
			// when the host is not an Activity context.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			host.startActivity(intent);
		} catch (ActivityNotFoundException e) {
		} catch (URISyntaxException e) {
		}
	}
}
