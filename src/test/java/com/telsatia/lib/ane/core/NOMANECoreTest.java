/*
 * Drives the game-facing functions of NOMANECore through the FREContext of a launched game
 * activity under Robolectric, with a PlatformServer from ProgramLauncher answering the HTTP calls.
 * Each test calls functions as the ActionScript side would, with the arguments wrapped in one
 * FREArray. It then checks the effects in four places: status events on the context, request
 * bodies the server recorded per path, rows in the app's SQLite tables, and the activities or
 * dialogs the shadows recorded. Requests run on executor threads and deliver on the looper, so
 * results are awaited by idling the main looper and polling.
 */
package com.telsatia.lib.ane.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.com.adobe.appentry.AppEntry;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ImageView;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.telsatia.lib.R;
import com.telsatia.lib.app.FeedOverlay;
import com.telsatia.lib.app.LeaderboardActivity;
import com.telsatia.lib.app.YGAIRGameActivity;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.app.YGFeedbackScreenActivity;
import com.telsatia.lib.app.YGInviteActivity;
import com.telsatia.lib.app.YGMoreGamesActivity;
import com.telsatia.lib.app.YGNativeUserFlowActivity;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.model.Score;
import com.telsatia.lib.widget.YGErrorDialog;
import com.telsatia.sushiswipe.start.ProgramLauncher;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import platformserver.PlatformServer;

/**
 * The game's calls to NOMANECore, made as the game makes them on the running program, against
 * the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NOMANECoreTest {

	/**
	 * The leaderboard type that index 0 and the name "score" both resolve to, as
	 * showLeaderboardOpensTheTypeByIndexOrName checks; server bodies and SQL conditions write it
	 * in decimal.
	 */
	private static final int TYPE = 0x74;

	private YGApplication mApp;
	private PlatformServer mServer;
	private ProgramLauncher mLauncher;
	private Activity mGame;
	private FREContext mContext;

	/**
	 * The server is started before the game launches, so requests made during start-up already
	 * have a server to answer them; the extension context exists only once the AppEntry activity
	 * runs.
	 */
	@Before
	public void setUp() throws Exception {
		mApp = (YGApplication)RuntimeEnvironment.getApplication();
		mLauncher = new ProgramLauncher(null);
		mServer = mLauncher.startServer();
		mGame = mLauncher.launch();
		mContext = ((AppEntry)mGame).getExtensionContext();
		// The launcher's start of the game is on record too.
		shadowOf(mGame).getNextStartedActivity();
	}

	/** An ActionScript value: Integer, Boolean, String, null or Object[] (an Array). */
	private static FREObject fre(Object value) throws Exception {
		// Recurses into nested arrays, so an Object[] inside an Object[] becomes an FREArray
		// element; the score calls need this for their entry pairs.
		if (value instanceof Object[]) {
			Object[] values = (Object[])value;
			FREArray array = FREArray.newArray(values.length);
			for (int i = 0; i < values.length; i++) {
				array.setObjectAt(i, fre(values[i]));
			}
			return array;
		}
		if (value instanceof Integer) {
			return FREObject.newObject(((Integer)value).intValue());
		}
		if (value instanceof Boolean) {
			return FREObject.newObject(((Boolean)value).booleanValue());
		}
		// A null passes this cast, but a type not handled above, such as Long, throws
		// ClassCastException.
		return FREObject.newObject((String)value);
	}

	/** Calls a function with its one Array argument, as the runtime hands it over. */
	private FREObject call(String function, Object... args) throws Exception {
		// The varargs become one Object[] and so one FREArray argument; call("f", (Object)new
		// Object[]{...}) passes one nested entry, while several Object[] arguments give several
		// entries.
		return mContext.getFunctions().get(function).call(mContext, new FREObject[] { fre(args) });
	}

	/**
	 * The level of the status event with this code and request id, once it came. The main looper
	 * runs meanwhile without pause, as the game's free UI thread would.
	 */
	private JSONObject event(String code, String requestId) throws Exception {
		// Up to 100000 rounds with a 10 ms sleep every 100 rounds, so the wait is about 10 s of
		// sleep plus idle time before the AssertionError.
		for (int i = 0; i < 100000; i++) {
			ProgramLauncher.idle();
			// Events are kept as [code, level] pairs with the level as JSON text; the requestId
			// check is needed because several calls of one function can be pending at once.
			for (String[] e : mContext.getStatusEvents()) {
				JSONObject level = new JSONObject(e[1]);
				if (e[0].equals(code) && requestId.equals(level.optString("requestId"))) {
					return level;
				}
			}
			if (i % 100 == 99) {
				Thread.sleep(10);
			}
		}
		throw new AssertionError("no event " + code);
	}

	private List<String> eventCodes() {
		List<String> codes = new ArrayList<String>();
		for (String[] e : mContext.getStatusEvents()) {
			codes.add(e[0]);
		}
		return codes;
	}

	/** The bodies of the requests the server received on this path. */
	private List<String> received(String path) {
		List<String> bodies = new ArrayList<String>();
		for (JSONObject r : mServer.getReceived()) {
			if (r.optString("path").equals(path)) {
				bodies.add(r.optString("body"));
			}
		}
		return bodies;
	}

	private int count(String table, String where) {
		// The where text is passed as raw SQL, and null counts the whole table.
		Cursor cur = mApp.getReadableDatabase().query(table, null, where, null, null, null, null);
		int n = cur.getCount();
		cur.close();
		return n;
	}

	/**
	 * A submitted body has the shape {"time":..., "scores":{...}}, as createRequestSubmitScores
	 * builds it; the toString of a one-key object gives exact text to compare.
	 */
	private static String scores(String body) throws Exception {
		return new JSONObject(body).getJSONObject("scores").toString();
	}

	private void setToken(String token) throws Exception {
		ProgramLauncher.setToken(token);
	}

	/** The live threads of the owner's own thread classes. */
	private static Set<Thread> threadsOf(Class<?> owner) {
		// Matches threads whose class is nested in owner, which catches Thread subclasses declared
		// inside it but not a plain Thread running a Runnable.
		Set<Thread> threads = new HashSet<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getClass().getEnclosingClass() == owner) {
				threads.add(t);
			}
		}
		return threads;
	}

	/** Each of the owner's threads that came after those given ends. */
	private static void assertThreadsEnd(Class<?> owner, Set<Thread> before) throws Exception {
		// Threads that existed before are skipped; each new one gets up to 5 s to finish, and one
		// still alive fails the test with its class name.
		for (Thread t : threadsOf(owner)) {
			if (!before.contains(t)) {
				t.join(5000);
				assertFalse(t.getClass().getName() + " runs on", t.isAlive());
			}
		}
	}

	@Test
	public void appDataIsKeptByKey() throws Exception {
		assertTrue(call("setAppData", "stage", "3-2").getAsBool());
		assertEquals("3-2", call("getAppData", "stage").getAsString());
		assertTrue(call("setAppData", "stage", "4-1").getAsBool());
		assertEquals("4-1", call("getAppData", "stage").getAsString());

		// A null value clears the key, so it then reads as null like a key never set.
		assertTrue(call("setAppData", "stage", null).getAsBool());
		assertNull(call("getAppData", "stage"));
		assertNull(call("getAppData", "never.set"));
		assertFalse(call("setAppData", 7, "x").getAsBool());
	}

	@Test
	public void registeredPlayerIsReadFromTheToken() throws Exception {
		// Registration is judged from the token text alone: the "fb" token reads as registered and
		// the "guest" token does not.
		setToken("27|fb|mika-5c1e");
		assertTrue(call("isRegisteredPlayer").getAsBool());
		setToken("27|guest|g-77aa");
		assertFalse(call("isRegisteredPlayer").getAsBool());
	}

	@Test
	public void gameOveredStoresSubmitsAndTakesTheRanks() throws Exception {
		// A player the server knows by his local token only, so it has no nickname for him.
		setToken(UUID.randomUUID().toString());
		// Saved locally only; the /me/profile check below expects this nickname to arrive as
		// display_name.
		Player me = new Player();
		me.setNickname("Kai");
		mApp.getPreferences().savePlayer(me);

		// Each entry is [leaderboard index or name, score]; idle() runs the main looper before the
		// local store and the database are read.
		assertTrue(call("gameOvered", (Object)new Object[] { 0, 1500 }).getAsBool());
		ProgramLauncher.idle();
		assertEquals(1500, mApp.getPlayer().getScore(TYPE).getScore());
		assertEquals(TYPE, mApp.getPreferences().getGameTypePlayedLast());
		assertEquals(1, count("leaderboard_scores", "leaderboard_type=116 AND yoink_id=0 AND score=1500"));

		// The rank comes from the server's answer, so it is polled with waitFor rather than read
		// after idle(); 7 is the rank the test expects for this submit.
		assertTrue(ProgramLauncher.waitFor(() -> mApp.getPlayer().getScore(TYPE).getGlobalRank() == 7));
		assertEquals("{\"116\":1500}", scores(received("/apps/27/scores").get(0)));
		assertTrue(ProgramLauncher.waitFor(() -> received("/me/profile").size() == 1));
		assertEquals("Kai", new JSONObject(received("/me/profile").get(0)).getString("display_name"));

		// A lower score later keeps his best.
		assertTrue(call("gameOvered", (Object)new Object[] { 0, 900 }).getAsBool());
		ProgramLauncher.idle();
		assertEquals(1500, mApp.getPlayer().getScore(TYPE).getScore());
	}

	@Test
	public void submitScoreByNameAnswersWithAStatusEvent() throws Exception {
		setToken("27|fb|mika-5c1e");
		// The call returns a request id at once; the outcome arrives later as a status event
		// carrying that id.
		String id = call("submitScoreByName", (Object)new Object[] { "score", 25000 }).getAsString();
		JSONObject level = event("submitScoreByName", id);
		assertEquals(200, level.getInt("statusCode"));
		assertEquals("{\"116\":25000}", scores(received("/apps/27/scores").get(0)));
		assertEquals(25000, mApp.getPlayer().getScore(TYPE).getScore());

		// A server error is read from its body: code 400 comes as 10400.
		id = call("submitScoreByName", (Object)new Object[] { "score", -5 }).getAsString();
		level = event("submitScoreByName", id);
		assertEquals(10400, level.getInt("statusCode"));
		// The message is taken from the error body, unlike the network case below, which gets a
		// generic text.
		assertEquals("negative score -5", level.getString("message"));

		// Other statuses are passed on as they are.
		mServer.stop();
		id = call("submitScoreByName", (Object)new Object[] { "score", 300 }).getAsString();
		level = event("submitScoreByName", id);
		assertEquals(1001, level.getInt("statusCode"));
		assertEquals("Server error", level.getString("message"));

		// With no activity to send it from, no request id comes back.
		FREContext bare = new NOMANECore().createContext(null);
		// The function is looked up on the real context but called with the bare one; the nested
		// array is built by hand because call() is bound to mContext.
		assertNull(mContext.getFunctions().get("submitScoreByName").call(bare,
				new FREObject[] { fre(new Object[] { new Object[] { "score", 10 } }) }).getAsString());
	}

	@Test
	public void scoreEntriesNameTheirLeaderboardByIndexOrName() throws Exception {
		// A name no leaderboard has scores nothing.
		assertTrue(call("gameOvered", (Object)new Object[] { "coins", 40 }).getAsBool());
		ProgramLauncher.idle();
		assertNull(mApp.getPlayer().getScore(TYPE));

		// An entry whose leaderboard reads as neither fails the call, whatever came before it.
		assertFalse(call("gameOvered", new Object[] { 0, 1500 }, new Object[] { true, 20 }).getAsBool());
		assertFalse(call("gameOvered", (Object)new Object[] { 3, 20 }).getAsBool());
		// So does a missing entry, on either score call.
		for (String function : new String[] { "gameOvered", "asyncPostScoreOnFacebook" }) {
			assertFalse(mContext.getFunctions().get(function).call(mContext, new FREObject[] { FREArray.newArray(1) }).getAsBool());
		}
		ProgramLauncher.idle();
		assertNull(mApp.getPlayer().getScore(TYPE));
		// Exactly one submit reaches /apps/27/scores, and its scores object is empty, so neither
		// the unknown name nor the failed calls sent a score.
		assertTrue(ProgramLauncher.waitFor(() -> received("/apps/27/scores").size() == 1));
		assertEquals("{}", scores(received("/apps/27/scores").get(0)));
	}

	@Test
	public void connectedPlayerPostsOnFacebookOneUiPostAtATime() throws Exception {
		// An "fb" token counts as linked, so the UI post goes straight to the server and shows its
		// result dialog.
		setToken("27|fb|mika-5c1e");
		String first = call("syncPostScoreOnFacebook", (Object)new Object[] { 0, 1500, "" }).getAsString();
		assertTrue(ProgramLauncher.waitFor(() -> ShadowDialog.getLatestDialog() instanceof YGErrorDialog));
		Dialog result = ShadowDialog.getLatestDialog();
		assertTrue(result.isShowing());
		// The success case is told apart by the background's drawable resource id.
		assertEquals(R.drawable.fb_post_bg_success,
				shadowOf(((ImageView)result.findViewById(R.id.iv_bg)).getDrawable()).getCreatedFromResId());
		assertEquals(1, mServer.getFacebookPosts().size());

		// While the result shows, other UI posts fail at once; a direct post goes through.
		for (int i = 0; i < 20; i++) {
			String other = call("postScoreOnFacebookByName", (Object)new Object[] { "score", 1600, "" }).getAsString();
			// Each of the 20 tries ends at once with 1002 instead of waiting for the dialog to
			// close.
			assertEquals(1002, event("postScoreOnFacebookByName", other).getInt("statusCode"));
		}
		File shot = new File(mApp.getFilesDir(), "shot.png");
		shot.createNewFile();
		String direct = call("asyncPostScoreOnFacebook", (Object)new Object[] { 0, 900, shot.getPath() }).getAsString();
		assertEquals(200, event("asyncPostScoreOnFacebook", direct).getInt("statusCode"));
		assertEquals(2, mServer.getFacebookPosts().size());
		JSONObject message = new JSONObject(mServer.getFacebookPosts().get(1).getString("message"));
		assertEquals("scoreWithPic", message.getString("type"));

		// Only dismissing the result dialog releases the first call's event, so its 200 comes
		// after the direct post's.
		result.dismiss();
		assertEquals(200, event("syncPostScoreOnFacebook", first).getInt("statusCode"));
	}

	@Test
	public void playerWithoutFacebookGoesThroughTheUserFlowFirst() throws Exception {
		// An "email" token is registered but not linked to Facebook, so the post first opens the
		// "nuf_fb" flow with the Facebook auth type, as UserActionObject does, under request code
		// 102.
		setToken("27|email|jun-8a2f");
		String id = call("syncPostScoreOnFacebook", (Object)new Object[] { 0, 1500, "" }).getAsString();
		assertTrue(ProgramLauncher.waitFor(() -> shadowOf(mGame).peekNextStartedActivityForResult() != null));
		IntentForResult flow = shadowOf(mGame).getNextStartedActivityForResult();
		assertEquals(YGNativeUserFlowActivity.class.getName(), flow.intent.getComponent().getClassName());
		assertEquals("nuf_fb", flow.intent.getStringExtra("UserflowName"));
		assertEquals(2, flow.intent.getIntExtra("AuthType", 0));
		assertEquals(102, flow.requestCode);
		assertTrue(mServer.getFacebookPosts().isEmpty());

		// Back from the flow the post goes on; the server refuses it until Facebook is linked,
		// so the session signs in again and the post is retried.
		shadowOf(mGame).receiveResult(flow.intent, Activity.RESULT_OK, new Intent().putExtra("UserRegistered", true));
		assertTrue(ProgramLauncher.waitFor(() -> ShadowDialog.getLatestDialog() instanceof YGErrorDialog));
		assertEquals(1, received("/auth/facebook").size());
		assertEquals(1002, mServer.getFacebookPosts().get(0).getInt("yid"));
		ShadowDialog.getLatestDialog().dismiss();
		assertEquals(200, event("syncPostScoreOnFacebook", id).getInt("statusCode"));
	}

	@Test
	public void platformEventsReachTheGameWhileEnabled() throws Exception {
		// A saved local high score for TYPE, which the registration below is expected to submit.
		Player me = new Player();
		Score best = new Score();
		best.setScoreType(TYPE);
		best.setScore(4200);
		me.setScore(best);
		mApp.getPreferences().savePlayer(me);

		// Once enabled, pause and resume of the game activity reach the game as status events,
		// with eventType in the level.
		assertTrue(call("enablePFEvents").getAsBool());
		Instrumentation host = ShadowInstrumentation.getInstrumentation();
		host.callActivityOnPause(mGame);
		host.callActivityOnResume(mGame);
		assertEquals(List.of("activityOnPause", "activityOnResume"), eventCodes());
		assertEquals("activityOnPause", new JSONObject(mContext.getStatusEvents().get(0)[1]).getString("eventType"));

		// A registration in the user flow raises userRegistered and submits the local high scores.
		assertTrue(call("showNewUserFlow", "nuf_prompt").getAsBool());
		IntentForResult flow = shadowOf(mGame).getNextStartedActivityForResult();
		assertEquals(YGNativeUserFlowActivity.class.getName(), flow.intent.getComponent().getClassName());
		assertEquals("nuf_prompt", flow.intent.getStringExtra("UserflowName"));
		assertEquals(102, flow.requestCode);
		// RESULT_OK with UserRegistered true marks a registration; get(2) follows the two
		// lifecycle events.
		shadowOf(mGame).receiveResult(flow.intent, Activity.RESULT_OK, new Intent().putExtra("UserRegistered", true));
		assertEquals("userRegistered", eventCodes().get(2));
		assertTrue(ProgramLauncher.waitFor(() -> received("/apps/27/scores").size() == 1));
		assertEquals("{\"116\":4200}", scores(received("/apps/27/scores").get(0)));

		// After disabling, this pause and resume pair adds no events.
		assertTrue(call("disablePFEvents").getAsBool());
		host.callActivityOnPause(mGame);
		host.callActivityOnResume(mGame);
		// Nor when disabled at once after enabling, however late the listener's thread runs; the
		// thread ends.
		Set<Thread> before = threadsOf(NOMANECore.class);
		for (int i = 0; i < 20; i++) {
			assertTrue(call("enablePFEvents").getAsBool());
			assertTrue(call("disablePFEvents").getAsBool());
		}
		assertThreadsEnd(NOMANECore.class, before);
		host.callActivityOnPause(mGame);
		// Three events in all: the two lifecycle ones and userRegistered.
		assertEquals(3, mContext.getStatusEvents().size());
	}

	@Test
	public void showLeaderboardOpensTheTypeByIndexOrName() throws Exception {
		// Each row is {function, args...}; every row must open TYPE with request code 103, so
		// "SCORE" and "score" both match, and only the row with a second argument sets
		// NoBackground.
		Object[][] calls = { { "showLeaderboard", 0 }, { "showLeaderboard", -1 },
				{ "showLeaderboard", "SCORE", true }, { "showLeaderboardByName", "score" } };
		for (Object[] c : calls) {
			Object[] args = Arrays.copyOfRange(c, 1, c.length);
			assertTrue(call((String)c[0], args).getAsBool());
			IntentForResult board = shadowOf(mGame).getNextStartedActivityForResult();
			assertEquals(LeaderboardActivity.class.getName(), board.intent.getComponent().getClassName());
			assertEquals(103, board.requestCode);
			assertEquals(TYPE, board.intent.getIntExtra("LeaderboardType", 0));
			assertEquals(args.length > 1, board.intent.getBooleanExtra("NoBackground", false));
		}

		// A name no leaderboard has opens the board on no type; an index past the rows fails.
		assertTrue(call("showLeaderboardByName", "coins").getAsBool());
		assertFalse(shadowOf(mGame).getNextStartedActivityForResult().intent.hasExtra("LeaderboardType"));
		assertFalse(call("showLeaderboard", 3).getAsBool());
		assertNull(shadowOf(mGame).getNextStartedActivityForResult());

		// The host's own request without params opens it as well.
		((YGAIRGameActivity)mGame).processRequest(this, new JSONObject("{\"method\":\"showLeaderboard\"}"));
		// processRequest gets a request without params; idle() lets the activity act on it before
		// the check.
		ProgramLauncher.idle();
		assertEquals(103, shadowOf(mGame).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void showFeedShowsAndHidesTheOverlay() throws Exception {
		// true shows a FeedOverlay and false hides the same instance; each check follows idle() so
		// the looper work runs first.
		assertTrue(call("showFeed", true).getAsBool());
		ProgramLauncher.idle();
		Dialog overlay = ShadowDialog.getLatestDialog();
		assertTrue(overlay instanceof FeedOverlay);
		assertTrue(overlay.isShowing());

		assertTrue(call("showFeed", false).getAsBool());
		ProgramLauncher.idle();
		assertFalse(overlay.isShowing());
	}

	@Test
	public void showCallsOpenTheirScreens() throws Exception {
		// The invite screen opens for a result with code 105 and no TASK extra, while more games
		// and feedback are plain starts.
		assertTrue(call("showInvite").getAsBool());
		IntentForResult invite = shadowOf(mGame).getNextStartedActivityForResult();
		assertEquals(YGInviteActivity.class.getName(), invite.intent.getComponent().getClassName());
		assertEquals(105, invite.requestCode);
		assertFalse(invite.intent.hasExtra("TASK"));

		assertTrue(call("showMoreGames").getAsBool());
		ProgramLauncher.idle();
		assertEquals(YGMoreGamesActivity.class.getName(),
				shadowOf(mGame).getNextStartedActivity().getComponent().getClassName());

		assertTrue(call("showFeedback").getAsBool());
		ProgramLauncher.idle();
		assertEquals(YGFeedbackScreenActivity.class.getName(),
				shadowOf(mGame).getNextStartedActivity().getComponent().getClassName());

		assertTrue(call("showAds", "cb", "level_end").getAsBool());
		ProgramLauncher.idle();
		// The ad call is checked through its log line under the CBSession tag, which names the
		// placement and the "goog" market.
		List<ShadowLog.LogItem> ads = ShadowLog.getLogsForTag("CBSession");
		assertEquals(1, ads.size());
		assertTrue(ads.get(0).msg.contains("sushiswipe-cb-goog, location level_end"));
	}

	@Test
	public void logsArePostedAndAFailedPostIsPostedAgain() throws Exception {
		assertTrue(call("addLog", "level.clear", "{\"stage\":3}").getAsBool());
		assertFalse(call("addLog", "", "x").getAsBool());
		assertTrue(ProgramLauncher.waitFor(() -> count("app_log", "tag='level.clear'") == 1));

		// With the server down, postLogs moves the row into app_log_cached as a batch with status
		// -1.
		mServer.stop();
		YGLogManager.getInstance().postLogs();
		assertTrue(ProgramLauncher.waitFor(() -> count("app_log_cached", "status=-1") == 1));
		// The start-up's content update may log meanwhile; the entry itself has moved to the cache.
		assertEquals(0, count("app_log", "tag='level.clear'"));

		mServer = mLauncher.startServer();
		YGLogManager.getInstance().postLogs();
		assertTrue(ProgramLauncher.waitFor(() -> count("app_log_cached", null) == 0));
		JSONObject posted = null;
		for (JSONObject log : mServer.getLogs()) {
			// Posted tags gain the "nom.sushiswipe.platform." prefix, and each entry carries the
			// market, here "goog".
			if (log.getString("tag").equals("nom.sushiswipe.platform.level.clear")) {
				posted = log;
			}
		}
		assertEquals("{\"stage\":3}", posted.getString("value"));
		assertEquals("goog", posted.getString("market"));
	}

	@Test
	public void logPostsTakeAnyNumberOfRowsAndEndTheirThreads() throws Exception {
		setToken("27|fb|mika-5c1e");
		// More rows than SQLite's expression depth, and two failed batches in the cache.
		SQLiteDatabase db = mApp.getWritableDatabase();
		// 1100 rows plus one entry from each of the two cached batches gives the 1102 bulk tags
		// counted below.
		for (int i = 0; i < 1100; i++) {
			ContentValues row = new ContentValues();
			row.put("tag", "bulk");
			row.put("created_time", i);
			db.insert("app_log", null, row);
		}
		for (int i = 0; i < 2; i++) {
			ContentValues batch = new ContentValues();
			batch.put("json", "[{\"tag\":\"nom.sushiswipe.platform.bulk\",\"created_time\":0}]");
			batch.put("status", -1);
			db.insert("app_log_cached", null, batch);
		}
		Set<Thread> before = threadsOf(YGLogManager.class);
		YGLogManager.getInstance().postLogs();
		// Every cached batch, both failed ones and any made from app_log, must be gone once the
		// posts succeed.
		assertTrue(ProgramLauncher.waitFor(() -> count("app_log_cached", null) == 0));
		assertEquals(0, count("app_log", "tag='bulk'"));
		int posted = 0;
		for (JSONObject log : mServer.getLogs()) {
			posted += log.getString("tag").endsWith(".bulk") ? 1 : 0;
		}
		assertEquals(1102, posted);

		// Each posting thread ends, also with nothing to post.
		YGLogManager.getInstance().postLogs();
		assertThreadsEnd(YGLogManager.class, before);
	}

	/** The URL of the market intent the game starts, or null when "coming soon" shows. */
	private String launchMarket(Object... args) throws Exception {
		// The call answers in one of two ways, so the wait ends on either a started activity or a
		// dialog other than the one seen before the call.
		assertTrue(call("launchMarket", args).getAsBool());
		final Dialog before = ShadowDialog.getLatestDialog();
		assertTrue(ProgramLauncher.waitFor(() -> shadowOf(mGame).peekNextStartedActivity() != null
				|| ShadowDialog.getLatestDialog() != before));
		Intent market = shadowOf(mGame).getNextStartedActivity();
		if (market == null) {
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertEquals(R.drawable.market_coming_soon,
					shadowOf(((ImageView)dialog.findViewById(R.id.iv_bg)).getDrawable()).getCreatedFromResId());
			return null;
		}
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		return market.getDataString();
	}

	@Test
	public void launchMarketStartsTheUrlTheServerHolds() throws Exception {
		// Each URL comes from the server's data for the app given first; the optional strings
		// select the edition and the market, and app 36 has no URL, so "coming soon" shows.
		assertEquals("market://details?id=com.telsatia.sushiswipe", launchMarket(0));
		assertEquals("amzn://apps/android?p=com.telsatia.puzzlepop", launchMarket(31, "amzn"));
		assertEquals("amzn://apps/android?p=com.telsatia.rocketrally", launchMarket(32, "full", "amzn"));
		assertEquals("market://details?id=com.telsatia.gardendrop.lite", launchMarket(33, "lite", "goog"));
		assertNull(launchMarket(36));
	}

	@Test
	public void contentsCallsLogStartAndEndTheGame() throws Exception {
		// contentsLoaded and gameStarted log game.appload to app_log and leave the game running.
		assertTrue(call("contentsLoaded").getAsBool());
		assertTrue(call("gameStarted").getAsBool());
		ProgramLauncher.idle();
		assertTrue(ProgramLauncher.waitFor(() -> count("app_log", "tag='game.appload'") == 1));
		assertFalse(mGame.isFinishing());

		// contentsFinished finishes the game activity and kills the process; RESULT_CANCELED
		// handed back to the launcher then finishes the launcher as well.
		assertTrue(call("contentsFinished").getAsBool());
		ProgramLauncher.idle();
		assertTrue(mGame.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		shadowOf(mLauncher.launcher).receiveResult(mLauncher.gameIntent, Activity.RESULT_CANCELED, null);
		assertTrue(mLauncher.launcher.isFinishing());
	}
}
