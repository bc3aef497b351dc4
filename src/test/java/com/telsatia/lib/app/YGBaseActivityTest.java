/*
 * Tests the launcher activity YGBaseActivity and the data it keeps through YGApplication: the
 * bundled feeds and leaderboard rows stored on first launch, a content package fetched when the
 * server's config is newer, restoreContentPackage acting on the status rows in app_data, the
 * launcher finishing once the game returns, and a notification tap. The static helpers logged and
 * rows are also used by other tests; tags lists app_data tags matching a LIKE pattern, in sorted
 * order.
 */
package com.telsatia.lib.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telsatia.sushiswipe.start.ProgramLauncher;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import platformserver.PlatformServer;

/**
 * The launcher: first-launch data, app config and content packages, leaving the game, the
 * notification tap.
 */
@RunWith(RobolectricTestRunner.class)
public class YGBaseActivityTest {

	/**
	 * Robolectric's application, cast because the app class it runs is YGApplication.
	 */
	private final YGApplication mApp = (YGApplication)RuntimeEnvironment.getApplication();

	@Test
	public void firstLaunchStoresTheBundledFeedsAndLeaderboard() throws Exception {
		ProgramLauncher launcher = new ProgramLauncher(null);
		launcher.startServer();
		launcher.launch();

		SQLiteDatabase db = mApp.getReadableDatabase();
		// The bundled rows are written in the background after launch, so this polls for both
		// rows.
		assertTrue(ProgramLauncher.waitFor(() -> rows(db, "feeds", "feed_id=3").size() == 1
				&& rows(db, "leaderboard_scores", "play_id='bundled-1'").size() == 1));
		ContentValues feed = rows(db, "feeds", "feed_id=3").get(0);
		// rows() stores every column as a string, so getAsInteger and getAsLong parse it back.
		assertEquals(1, (int)feed.getAsInteger("type"));
		assertEquals("/img/feed_sushi.png", feed.getAsString("photo_url"));
		// The params column holds JSON; the number under pic.lbid is read.
		assertEquals(116, new JSONObject(feed.getAsString("params")).getJSONObject("pic").getInt("lbid"));
		assertEquals("Sushi Master scored 52,300 in Sushi Swipe!", feed.getAsString("message"));
		ContentValues score = rows(db, "leaderboard_scores", "play_id='bundled-1'").get(0);
		assertEquals(116, (int)score.getAsInteger("leaderboard_type"));
		assertEquals("Sushi Master", score.getAsString("nick_name"));
		assertEquals(52300, (long)score.getAsLong("score"));
		assertEquals(1, (int)score.getAsInteger("global_rank"));
		// The scores table then grows to three rows in all.
		assertTrue(ProgramLauncher.waitFor(() -> rows(db, "leaderboard_scores", null).size() == 3));
	}

	@Test
	public void aNewerServerConfigDownloadsAndRestoresTheContentPackage() throws Exception {
		ProgramLauncher launcher = new ProgramLauncher(null);
		PlatformServer server = launcher.startServer();
		launcher.launch();

		File page = new File(mApp.getApplicationInfo().dataDir, "contents/nuf_registered/index.html");
		// The page is unpacked under the data folder, and three app_data tags for the package are
		// written.
		assertTrue(ProgramLauncher.waitFor(() -> page.exists() && tags("nuf_registered.%").size() == 3));
		// The tags come sorted because the query orders by tag.
		assertEquals("[nuf_registered.package, nuf_registered.root, nuf_registered.start_page]",
				tags("nuf_registered.%").toString());
		assertEquals("contents/nuf_registered", mApp.getAppState("nuf_registered.root"));
		assertTrue(mApp.getAppState("nuf_registered.package").endsWith("/packages/nuf_registered.zip"));
		assertEquals(2, mApp.getPreferences().getAppConfigVersion());
		// No temporary files with the ygpkg prefix are left in the cache folder.
		assertEquals(0, mApp.getCacheDir().list((dir, name) -> name.startsWith("ygpkg")).length);
		assertTrue(ProgramLauncher.waitFor(() -> logged(server, "nuf.update.updated")));
	}

	/**
	 * restoreContentPackage() on given rows: a cached package (status 2) is unzipped under its
	 * root and its rows and cache go; a root outside the data folder is refused; a package the
	 * server lacks goes from status 1 back to 0; one whose download the app ended in (status 1)
	 * is downloaded again.
	 */
	@Test
	public void restoreFollowsThePackageStatus() throws Exception {
		ProgramLauncher launcher = new ProgramLauncher(null);
		launcher.startServer();
		launcher.launch();
		YGBaseActivity base = (YGBaseActivity)launcher.launcher;
		// The first launch's package work has to finish before the test's own rows are added, so
		// the two do not mix.
		assertTrue(ProgramLauncher.waitFor(() -> tags("nuf_registered.%").size() == 3));

		File zip = new File(mApp.getCacheDir(), "given.zip");
		// A one-entry zip in the cache folder acts as a package already downloaded.
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("index.html"));
		out.write("<p>given</p>".getBytes("UTF-8"));
		out.close();
		// setAppState takes the tag, the value and its type name.
		mApp.setAppState("given.root", "contents/given", "text");
		mApp.setAppState("given.root.save", "contents/given", "text");
		mApp.setAppState("given.package.cache", zip.getPath(), "text");
		mApp.setAppState("given.package.status", "2", "integer");
		mApp.setAppState("outside.root", "../../outside", "text");
		mApp.setAppState("outside.package.cache", zip.getPath(), "text");
		mApp.setAppState("outside.package.status", "2", "integer");
		String server = mApp.getString(mApp.getResources().getIdentifier("ws_server_url", "string", mApp.getPackageName()));
		// The missing package's URL points at a file the server does not have.
		mApp.setAppState("missing.package", server + "packages/missing.zip", "text");
		mApp.setAppState("missing.package.status", "0", "integer");
		mApp.setAppState("cut.root", "contents/cut", "text");
		// The cut package points at a file the server does have, so downloading it again fills
		// contents/cut.
		mApp.setAppState("cut.package", server + "packages/nuf_registered.zip", "text");
		mApp.setAppState("cut.package.status", "1", "integer");

		base.restoreContentPackage();
		// The status is already 1 when the call returns; it goes back to 0 only later, once the
		// download has failed in the background.
		assertEquals("1", mApp.getAppState("missing.package.status"));
		File page = new File(mApp.getApplicationInfo().dataDir, "contents/given/index.html");
		File cut = new File(mApp.getApplicationInfo().dataDir, "contents/cut/index.html");
		assertTrue(ProgramLauncher.waitFor(() -> page.exists() && tags("given.%").size() == 1
				&& "0".equals(mApp.getAppState("missing.package.status")) && cut.exists()));
		// The cached zip is deleted after being unpacked.
		assertFalse(zip.exists());
		// The refused root keeps all three of its rows.
		assertEquals("[outside.package.cache, outside.package.status, outside.root]", tags("outside.%").toString());
		// Nothing was written at the refused path.
		assertFalse(new File(mApp.getApplicationInfo().dataDir, "../../outside").exists());
	}

	@Test
	public void leavingTheGameEndsTheApp() throws Exception {
		ProgramLauncher launcher = new ProgramLauncher(null);
		launcher.startServer();
		launcher.launch();
		// Pausing and stopping stand for the launcher being covered by the game.
		launcher.launcherController.pause().stop();

		// The player leaves the game; Android restarts the launcher, then hands it the result.
		launcher.game.finish();
		// The order copies Android: the launcher is restarted, then gets the result, then resumes.
		launcher.launcherController.restart();
		shadowOf(launcher.launcher).receiveResult(launcher.gameIntent, Activity.RESULT_CANCELED, null);
		launcher.launcherController.resume();

		// No new game is started, and the launcher finishes.
		assertNull(shadowOf(launcher.launcher).getNextStartedActivityForResult());
		assertTrue(launcher.launcher.isFinishing());
	}

	@Test
	public void aNotificationTapCancelsItsNotificationAndLogs() throws Exception {
		PlatformServer server = new ProgramLauncher(null).startServer();
		NotificationManager manager = (NotificationManager)mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(9999, new Notification());
		// Two notifications are posted; only the one whose id is in the tap's extra should be
		// cancelled.
		manager.notify(7, new Notification());

		// The package's launch intent stands for the notification tap, with the id added as
		// NotificationId.
		Intent tap = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
		tap.putExtra("NotificationId", 9999);
		Robolectric.buildActivity(YGBaseActivity.class, tap).setup();

		assertNull(shadowOf(manager).getNotification(9999));
		assertNotNull(shadowOf(manager).getNotification(7));
		assertTrue(ProgramLauncher.waitFor(() -> logged(server, "air.notification")));
	}

	/**
	 * True once the log is stored, waiting to be posted, or posted to the server.
	 */
	static boolean logged(PlatformServer server, String tag) {
		YGApplication app = (YGApplication)RuntimeEnvironment.getApplication();
		SQLiteDatabase db = app.getReadableDatabase();
		// The trailing quote anchors the match at the end of a JSON string, so "air.notification"
		// matches a value ending in ".platform.air.notification" but not one that continues past
		// it.
		String suffix = ".platform." + tag + "\"";
		if (!rows(db, "app_log", "tag='" + tag + "'").isEmpty()) {
			return true;
		}
		for (ContentValues cached : rows(db, "app_log_cached", null)) {
			if (cached.getAsString("json").contains(suffix)) {
				return true;
			}
		}
		for (JSONObject log : server.getLogs()) {
			if (log.optString("tag").endsWith(".platform." + tag)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Each column is read with getString, so numbers come back as strings; a null where selects
	 * every row.
	 */
	static List<ContentValues> rows(SQLiteDatabase db, String table, String where) {
		List<ContentValues> rows = new ArrayList<ContentValues>();
		Cursor cur = db.query(table, null, where, null, null, null, null);
		while (cur.moveToNext()) {
			ContentValues row = new ContentValues();
			for (int i = 0; i < cur.getColumnCount(); i++) {
				row.put(cur.getColumnName(i), cur.getString(i));
			}
			rows.add(row);
		}
		cur.close();
		return rows;
	}

	/**
	 * The pattern is bound as a LIKE argument, and the results are ordered by tag.
	 */
	private List<String> tags(String like) {
		List<String> tags = new ArrayList<String>();
		Cursor cur = mApp.getReadableDatabase().query("app_data", new String[] { "tag" }, "tag like ?",
				new String[] { like }, null, null, "tag");
		while (cur.moveToNext()) {
			tags.add(cur.getString(0));
		}
		cur.close();
		return tags;
	}
}
