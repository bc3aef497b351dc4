/*
 * Part of the stand-in for the platform's web-service server (see PlatformServer): its data.
 * Seeded from seed.json (apps, app lists, feeds, players, friends, scores, profile pictures, app
 * configs, content packages), it keeps what the app posts and answers from it. Paths in the data
 * stay paths; PlatformServer makes them absolute when it answers.
 */
package platformserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PlatformStore {

	/**
	 * A request the server refuses: HTTP status, error code and message of
	 * {"error":{"code":N,"message":...}}.
	 */
	static class ServerError extends Exception {
		final int mStatus;
		final int mCode;

		ServerError(int status, int code, String message) {
			super(message);
			mStatus = status;
			mCode = code;
		}
	}

	static final int ERROR_BAD_REQUEST = 400;
	static final int ERROR_NOT_FACEBOOK = 401;
	static final int ERROR_NOT_FOUND = 404;
	static final int ERROR_UNKNOWN_LEADERBOARD = 42;

	static final String[] APP_IMAGES = { "icon", "app_title", "title_screenshot", "screen_background",
			"footer_background", "desc_background", "marketplace_image" };

	private static final int GLOBAL_LIST_SIZE = 50;

	private final Map<Integer, JSONObject> mApps = new LinkedHashMap<Integer, JSONObject>();
	private final Map<Integer, String> mAbout = new HashMap<Integer, String>();
	private final Map<Integer, JSONArray> mLeaderboards = new HashMap<Integer, JSONArray>();
	private final JSONObject mLists;
	private final JSONObject mFeeds;
	private final Map<Integer, JSONObject> mPlayers = new LinkedHashMap<Integer, JSONObject>();
	private final Map<String, Integer> mTokens = new HashMap<String, Integer>();
	private final List<JSONObject> mRelations = new ArrayList<JSONObject>();
	/** leaderboard type to player id to {"score","time_earned","play_id"} */
	private final Map<Integer, Map<Integer, JSONObject>> mScores = new HashMap<Integer, Map<Integer, JSONObject>>();
	private final JSONArray mProfilePics;
	private final JSONObject mConfigs;
	private final JSONObject mPackages;
	/** "appid:yid" to the id of that player's last play start */
	private final Map<String, String> mLastPlays = new HashMap<String, String>();
	private final List<JSONObject> mLogs = new ArrayList<JSONObject>();
	private final List<JSONObject> mFacebookPosts = new ArrayList<JSONObject>();
	private final List<JSONObject> mPlayStarts = new ArrayList<JSONObject>();
	private int mNextYoinkId = 1;
	private int mNextId = 1;

	PlatformStore() throws IOException, JSONException {
		JSONObject seed = new JSONObject(readSeed());

		JSONArray apps = seed.getJSONArray("apps");
		for (int i = 0; i < apps.length(); i++) {
			JSONObject app = apps.getJSONObject(i);
			int appId = app.getInt("appid");
			mAbout.put(appId, (String)app.remove("about"));
			JSONArray leaderboards = (JSONArray)app.remove("leaderboards");
			mLeaderboards.put(appId, (leaderboards == null) ? new JSONArray() : leaderboards);
			// Every app's art lies under /images/apps/<appid>/.
			String images = "/images/apps/" + appId + "/";
			for (String key : APP_IMAGES) {
				app.put(key, images + key + ".png");
			}
			app.put("screenshot", new JSONArray().put(images + "screenshot1.png").put(images + "screenshot2.png"));
			app.put("description", "/apps/" + appId + "/description.html");
			app.put("desc_contents", "/apps/" + appId + "/description.html");
			mApps.put(appId, app);
		}
		mLists = seed.getJSONObject("lists");
		mFeeds = seed.getJSONObject("feeds");

		JSONArray players = seed.getJSONArray("players");
		for (int i = 0; i < players.length(); i++) {
			JSONObject player = players.getJSONObject(i);
			addPlayer(player.getInt("yid"), player.getString("token"), player);
		}
		JSONArray relations = seed.getJSONArray("relations");
		for (int i = 0; i < relations.length(); i++) {
			mRelations.add(relations.getJSONObject(i));
		}
		JSONArray scores = seed.getJSONArray("scores");
		for (int i = 0; i < scores.length(); i++) {
			JSONObject score = scores.getJSONObject(i);
			scoresOf(score.getInt("leaderboard_type")).put(score.getInt("yid"), score);
			score.remove("leaderboard_type");
			score.remove("yid");
		}
		mProfilePics = seed.getJSONArray("profile_pics");
		mConfigs = seed.getJSONObject("configs");
		mPackages = seed.getJSONObject("packages");
	}

	private static String readSeed() throws IOException {
		InputStream in = PlatformStore.class.getResourceAsStream("seed.json");
		if (in == null) {
			throw new IOException("platformserver/seed.json is not on the class path");
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				bytes.write(buffer, 0, n);
			}
			return bytes.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	//
	// Apps
	//

	private JSONObject app(int appId) throws ServerError {
		JSONObject app = mApps.get(appId);
		if (app == null) {
			throw new ServerError(404, ERROR_NOT_FOUND, "unknown app " + appId);
		}
		return app;
	}

	JSONObject getAppProfile(int appId) throws ServerError {
		return app(appId);
	}

	String getAbout(int appId) throws ServerError {
		JSONObject app = app(appId);
		return "<html><body><h1>" + app.optString("title") + "</h1><p>" + mAbout.get(appId) + "</p></body></html>";
	}

	JSONObject getAppConfig(int appId) throws ServerError {
		app(appId);
		JSONObject config = mConfigs.optJSONObject(String.valueOf(appId));
		if (config == null) {
			throw new ServerError(404, ERROR_NOT_FOUND, "no config for app " + appId);
		}
		return config;
	}

	JSONObject getPackageFiles(String name) throws ServerError {
		JSONObject files = mPackages.optJSONObject(name);
		if (files == null) {
			throw new ServerError(404, ERROR_NOT_FOUND, "unknown package " + name);
		}
		return files;
	}

	JSONArray getAppList(String name, int count) throws ServerError {
		JSONObject list = mLists.optJSONObject(name);
		JSONArray ids = (list == null) ? null : list.optJSONArray("apps");
		if (ids == null) {
			throw new ServerError(404, ERROR_NOT_FOUND, "unknown app list " + name);
		}
		return profiles(ids, count);
	}

	JSONArray getCategories(String name) throws ServerError, JSONException {
		JSONObject list = mLists.optJSONObject(name);
		JSONArray categories = (list == null) ? null : list.optJSONArray("categories");
		if (categories == null) {
			throw new ServerError(404, ERROR_NOT_FOUND, "unknown app categories " + name);
		}
		JSONArray result = new JSONArray();
		for (int i = 0; i < categories.length(); i++) {
			JSONObject category = new JSONObject(categories.getJSONObject(i).toString());
			category.put("applist", profiles(category.getJSONArray("applist"), Integer.MAX_VALUE));
			result.put(category);
		}
		return result;
	}

	private JSONArray profiles(JSONArray ids, int count) throws ServerError {
		JSONArray result = new JSONArray();
		for (int i = 0; i < ids.length() && i < count; i++) {
			result.put(app(ids.optInt(i)));
		}
		return result;
	}

	JSONArray getFeeds(int appId, int count) throws JSONException, ServerError {
		app(appId);
		JSONArray feeds = mFeeds.optJSONArray(String.valueOf(appId));
		List<JSONObject> sorted = new ArrayList<JSONObject>();
		for (int i = 0; feeds != null && i < feeds.length(); i++) {
			sorted.add(feeds.getJSONObject(i));
		}
		Collections.sort(sorted, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return Long.compare(b.optLong("create_time"), a.optLong("create_time"));
			}
		});
		return new JSONArray(sorted.subList(0, Math.min(count, sorted.size())));
	}

	//
	// Players
	//

	private JSONObject addPlayer(int yid, String token, JSONObject player) throws JSONException {
		player.put("yid", yid);
		player.put("token", token);
		player.put("fb", token.contains("|fb|"));
		mPlayers.put(yid, player);
		mTokens.put(token, yid);
		mNextYoinkId = Math.max(mNextYoinkId, yid + 1);
		return player;
	}

	/**
	 * The player of the token; an unknown token (or none) gets a new unregistered player.
	 */
	private JSONObject me(String token) throws JSONException {
		if (token == null) {
			token = UUID.randomUUID().toString();
		}
		Integer yid = mTokens.get(token);
		return (yid != null) ? mPlayers.get(yid) : addPlayer(mNextYoinkId, token, new JSONObject());
	}

	private JSONObject player(int yid) throws ServerError {
		JSONObject player = mPlayers.get(yid);
		if (player == null) {
			throw new ServerError(404, ERROR_NOT_FOUND, "unknown player " + yid);
		}
		return player;
	}

	/**
	 * What others see of a player.
	 */
	private JSONObject profileOf(JSONObject player) throws JSONException {
		JSONObject profile = new JSONObject();
		for (String key : new String[] { "yid", "nick_name", "first_name", "last_name", "gender", "description",
				"photo_1", "photo_2", "last_played_time", "last_played_appid" }) {
			profile.putOpt(key, player.opt(key));
		}
		JSONObject lastApp = mApps.get(player.optInt("last_played_appid"));
		if (lastApp != null) {
			profile.put("last_played_app_icon", lastApp.optString("icon"));
		}
		return profile;
	}

	JSONObject setProfile(int appId, String token, String body) throws ServerError, JSONException {
		app(appId);
		String name = new JSONObject(body).optString("display_name").trim();
		JSONObject player = me(token);
		player.put("nick_name", name);
		player.putOpt("photo_1", new JSONObject(body).optString("photo_1", null));
		return profileOf(player);
	}

	List<JSONObject> getLogs() {
		return new ArrayList<JSONObject>(mLogs);
	}

	List<JSONObject> getFacebookPosts() {
		return new ArrayList<JSONObject>(mFacebookPosts);
	}

	List<JSONObject> getPlayStarts() {
		return new ArrayList<JSONObject>(mPlayStarts);
	}

	JSONArray getProfilePics() {
		return mProfilePics;
	}

	/**
	 * Links the player to Facebook; his token then carries "|fb|". The old token stays his.
	 */
	JSONObject authByFacebook(String token, String body) throws ServerError, JSONException {
		if (new JSONObject(body).optString("access_token").length() == 0) {
			throw new ServerError(401, ERROR_NOT_FACEBOOK, "no Facebook access token");
		}
		JSONObject player = me(token);
		if (!player.getBoolean("fb")) {
			String linked = "p" + player.getInt("yid") + "|fb|" + UUID.randomUUID().toString().substring(0, 8);
			player.put("fb", true);
			player.put("token", linked);
			mTokens.put(linked, player.getInt("yid"));
		}
		JSONObject user = new JSONObject();
		user.put("yid", player.getInt("yid"));
		user.put("yoink_token", player.getString("token"));
		return new JSONObject().put("yuser", user);
	}

	/**
	 * Registers the player with an e-mail address and a nickname; his token then carries "|email|"
	 * (and "|fb|" still, when he had it).
	 */
	JSONObject authByEmail(String token, String body) throws ServerError, JSONException {
		JSONObject registration = new JSONObject(body);
		String email = registration.optString("email").trim();
		String name = registration.optString("nick_name").trim();
		if (email.indexOf('@') < 1 || email.endsWith("@")) {
			throw new ServerError(400, ERROR_BAD_REQUEST, "bad e-mail address " + email);
		}
		JSONObject player = me(token);
		if (!player.getString("token").contains("|email|")) {
			String linked = "p" + player.getInt("yid") + (player.getBoolean("fb") ? "|fb|" : "") + "|email|"
					+ UUID.randomUUID().toString().substring(0, 8);
			player.put("token", linked);
			mTokens.put(linked, player.getInt("yid"));
		}
		player.put("email", email);
		player.put("nick_name", name);
		JSONObject user = new JSONObject();
		user.put("yid", player.getInt("yid"));
		user.put("yoink_token", player.getString("token"));
		return new JSONObject().put("yuser", user);
	}

	JSONObject postOnFacebook(int appId, String token, String body) throws ServerError, JSONException {
		app(appId);
		JSONObject player = me(token);
		if (!player.getBoolean("fb")) {
			throw new ServerError(401, ERROR_NOT_FACEBOOK, "player is not connected to Facebook");
		}
		String message = new JSONObject(body).optString("message");
		if (message.length() == 0) {
			throw new ServerError(400, ERROR_BAD_REQUEST, "empty message");
		}
		JSONObject post = new JSONObject();
		post.put("post_id", "fb" + mNextId++);
		post.put("yid", player.getInt("yid"));
		post.put("appid", appId);
		post.put("message", message);
		mFacebookPosts.add(post);
		return new JSONObject().put("post_id", post.getString("post_id"));
	}

	JSONObject addPlayStart(int appId, String token) throws ServerError, JSONException {
		app(appId);
		JSONObject player = me(token);
		String playId = "p" + mNextId++;
		long now = System.currentTimeMillis() / 1000;
		player.put("last_played_appid", appId);
		player.put("last_played_time", now);
		mLastPlays.put(appId + ":" + player.getInt("yid"), playId);
		mPlayStarts.add(new JSONObject().put("play_id", playId).put("yid", player.getInt("yid")).put("appid", appId).put("time", now));
		return new JSONObject().put("play_id", playId);
	}

	JSONObject addLogs(int appId, String token, String market, String body) throws ServerError, JSONException {
		app(appId);
		JSONArray logs = new JSONArray(body);
		int yid = me(token).getInt("yid");
		for (int i = 0; i < logs.length(); i++) {
			mLogs.add(logs.getJSONObject(i).put("yid", yid).put("appid", appId).putOpt("market", market));
		}
		return new JSONObject().put("received", logs.length());
	}

	//
	// Friends
	//

	/**
	 * The relation of yid to other: "friend", "outgoing_request", "pending_request", "suggested" or null.
	 */
	private String relation(int yid, int other) {
		String found = null;
		for (JSONObject r : mRelations) {
			int a = r.optInt("yid");
			int b = r.optInt("other");
			String type = r.optString("type");
			if (a == yid && b == other || a == other && b == yid) {
				if (type.equals("friend")) {
					return "friend";
				} else if (type.equals("request")) {
					found = (a == yid) ? "outgoing_request" : "pending_request";
				} else if (found == null && a == yid) {
					found = "suggested";
				}
			}
		}
		return found;
	}

	private void setRelation(int yid, int other, String type) throws JSONException {
		for (Iterator<JSONObject> it = mRelations.iterator(); it.hasNext();) {
			JSONObject r = it.next();
			if (r.optInt("yid") == yid && r.optInt("other") == other || r.optInt("yid") == other && r.optInt("other") == yid) {
				it.remove();
			}
		}
		if (type != null) {
			mRelations.add(new JSONObject().put("yid", yid).put("other", other).put("type", type));
		}
	}

	private List<Integer> friendsOf(int yid) {
		List<Integer> friends = new ArrayList<Integer>();
		for (int other : mPlayers.keySet()) {
			if ("friend".equals(relation(yid, other))) {
				friends.add(other);
			}
		}
		return friends;
	}

	JSONObject getFriends(String token, String categories) throws ServerError, JSONException {
		JSONArray asked = new JSONArray(categories);
		JSONObject result = new JSONObject();
		for (int i = 0; i < asked.length(); i++) {
			result.put(asked.optString(i), new JSONArray());
		}
		int yid = me(token).getInt("yid");
		for (JSONObject player : mPlayers.values()) {
			String category = relation(yid, player.getInt("yid"));
			if (category != null && result.has(category)) {
				result.getJSONArray(category).put(profileOf(player).put("friend_type", category));
			}
		}
		return result;
	}

	/**
	 * action: "add" sends a request (or accepts one the other sent), "approve" and "reject" answer
	 * requests the player received; a request he answered already the same way, or any id with no
	 * request to approve, is passed over.
	 */
	JSONObject changeFriends(String token, String action, String body) throws ServerError, JSONException {
		JSONArray ids = new JSONArray(body);
		int yid = me(token).getInt("yid");
		for (int i = 0; i < ids.length(); i++) {
			int other = ids.getInt(i);
			player(other);
			String current = relation(yid, other);
			boolean answered = action.equals("approve") || (current == null);
			if (!action.equals("add") && !"pending_request".equals(current) && !answered) {
				throw new ServerError(400, ERROR_BAD_REQUEST, "no friend request from " + other);
			}
		}
		for (int i = 0; i < ids.length(); i++) {
			int other = ids.getInt(i);
			String current = relation(yid, other);
			if (action.equals("reject")) {
				setRelation(yid, other, null);
			} else if ("pending_request".equals(current)) {
				setRelation(yid, other, "friend");
			} else if (action.equals("add") && (current == null || current.equals("suggested"))) {
				setRelation(yid, other, "request");
			}
		}
		return new JSONObject().put("updated", ids);
	}

	//
	// Leaderboards
	//

	private Map<Integer, JSONObject> scoresOf(int type) {
		Map<Integer, JSONObject> scores = mScores.get(type);
		if (scores == null) {
			scores = new HashMap<Integer, JSONObject>();
			mScores.put(type, scores);
		}
		return scores;
	}

	private void checkLeaderboard(int appId, int type) throws ServerError {
		app(appId);
		JSONArray types = mLeaderboards.get(appId);
		for (int i = 0; i < types.length(); i++) {
			if (types.optInt(i) == type) {
				return;
			}
		}
		throw new ServerError(400, ERROR_UNKNOWN_LEADERBOARD, "app " + appId + " has no leaderboard " + type);
	}

	/**
	 * Player ids with a score of the type, best first (an earlier score wins a tie).
	 */
	private List<Integer> ranking(int type) {
		final Map<Integer, JSONObject> scores = scoresOf(type);
		List<Integer> ranking = new ArrayList<Integer>(scores.keySet());
		Collections.sort(ranking, new Comparator<Integer>() {
			@Override
			public int compare(Integer a, Integer b) {
				JSONObject sa = scores.get(a);
				JSONObject sb = scores.get(b);
				int order = Long.compare(sb.optLong("score"), sa.optLong("score"));
				if (order == 0) {
					order = Long.compare(sa.optLong("time_earned"), sb.optLong("time_earned"));
				}
				return (order != 0) ? order : a.compareTo(b);
			}
		});
		return ranking;
	}

	/**
	 * A player's score with his global rank (1 + those scoring more) and his rank among the
	 * circle (the asking player and his friends; 0 outside it).
	 */
	private JSONObject scoreEntry(int type, int yid, Set<Integer> circle) throws JSONException {
		Map<Integer, JSONObject> scores = scoresOf(type);
		JSONObject score = scores.get(yid);
		long value = score.optLong("score");
		int globalRank = 1;
		int friendRank = 1;
		for (Map.Entry<Integer, JSONObject> other : scores.entrySet()) {
			if (other.getValue().optLong("score") > value) {
				globalRank++;
				if (circle.contains(other.getKey())) {
					friendRank++;
				}
			}
		}
		JSONObject entry = new JSONObject(score.toString());
		entry.put("leaderboard_type", type);
		entry.put("yid", yid);
		JSONObject player = mPlayers.get(yid);
		for (String key : new String[] { "nick_name", "first_name", "last_name", "photo_1", "photo_2" }) {
			entry.putOpt(key, player.opt(key));
		}
		entry.put("global_rank", globalRank);
		entry.put("friend_rank", circle.contains(yid) ? friendRank : 0);
		return entry;
	}

	private Set<Integer> circleOf(int yid) {
		Set<Integer> circle = new HashSet<Integer>(friendsOf(yid));
		circle.add(yid);
		return circle;
	}

	/**
	 * body: {"time":unix seconds, "scores":{"<leaderboard type>":score}}. A score counts when it
	 * beats the player's best. Answers his entry, ranked, for each type sent.
	 */
	JSONArray submitScores(int appId, String token, String body) throws ServerError, JSONException {
		app(appId);
		JSONObject submission = new JSONObject(body);
		long time = submission.getLong("time");
		JSONObject scores = submission.getJSONObject("scores");
		Map<Integer, Long> checked = new LinkedHashMap<Integer, Long>();
		for (Iterator<String> it = scores.keys(); it.hasNext();) {
			String key = it.next();
			int type;
			try {
				type = Integer.parseInt(key);
			} catch (NumberFormatException e) {
				throw new ServerError(400, ERROR_UNKNOWN_LEADERBOARD, "bad leaderboard type " + key);
			}
			checkLeaderboard(appId, type);
			long score = scores.getLong(key);
			if (score < 0) {
				throw new ServerError(400, ERROR_BAD_REQUEST, "negative score " + score);
			}
			checked.put(type, score);
		}

		int yid = me(token).getInt("yid");
		String playId = mLastPlays.get(appId + ":" + yid);
		JSONArray result = new JSONArray();
		for (Map.Entry<Integer, Long> submitted : checked.entrySet()) {
			Map<Integer, JSONObject> best = scoresOf(submitted.getKey());
			JSONObject current = best.get(yid);
			if (current == null || submitted.getValue() > current.optLong("score")) {
				JSONObject score = new JSONObject();
				score.put("score", submitted.getValue().longValue());
				score.put("time_earned", time);
				score.put("play_id", (playId != null) ? playId : "p" + mNextId++);
				best.put(yid, score);
			}
			result.put(scoreEntry(submitted.getKey(), yid, circleOf(yid)));
		}
		return result;
	}

	/**
	 * category: "friends" (the player and his friends), "global" (the best GLOBAL_LIST_SIZE and the
	 * player) or "top10".
	 */
	JSONArray getScores(int appId, int type, String category, String token) throws ServerError, JSONException {
		checkLeaderboard(appId, type);
		int yid = me(token).getInt("yid");
		Set<Integer> circle = circleOf(yid);
		List<Integer> ranking = ranking(type);
		List<Integer> chosen = new ArrayList<Integer>();
		if (category.equals("friends")) {
			for (int other : ranking) {
				if (circle.contains(other)) {
					chosen.add(other);
				}
			}
		} else if (category.equals("global")) {
			chosen.addAll(ranking.subList(0, Math.min(GLOBAL_LIST_SIZE, ranking.size())));
			if (!chosen.contains(yid) && ranking.contains(yid)) {
				chosen.add(yid);
			}
		} else if (category.equals("top10")) {
			chosen.addAll(ranking.subList(0, Math.min(10, ranking.size())));
		}
		JSONArray result = new JSONArray();
		for (int other : chosen) {
			result.put(scoreEntry(type, other, circle));
		}
		return result;
	}

	/**
	 * The global rank 1 entry of each leaderboard of the app that has scores.
	 */
	JSONArray getRankTops(int appId, String token) throws ServerError, JSONException {
		app(appId);
		Set<Integer> circle = circleOf(me(token).getInt("yid"));
		JSONArray types = mLeaderboards.get(appId);
		JSONArray result = new JSONArray();
		for (int i = 0; i < types.length(); i++) {
			List<Integer> ranking = ranking(types.getInt(i));
			if (!ranking.isEmpty()) {
				result.put(scoreEntry(types.getInt(i), ranking.get(0), circle));
			}
		}
		return result;
	}
}
