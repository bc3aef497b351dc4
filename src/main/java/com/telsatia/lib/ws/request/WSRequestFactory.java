package com.telsatia.lib.ws.request;

import android.content.Context;
import android.content.res.Resources;

import com.telsatia.lib.app.Preferences;
import com.telsatia.lib.ws.request.WSRequest.IWSRequestCallback;
import com.telsatia.lib.ws.response.WSResponseByteArrayParser;
import com.telsatia.lib.ws.response.WSResponseJSONArrayParser;
import com.telsatia.lib.ws.response.WSResponseJSONObjectParser;
import com.telsatia.lib.ws.response.WSResponseParser;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the calls to the platform server. Its address is the string setting "ws_server_url";
 * every call carries the player's token in the "nom-token" header.
 */
public class WSRequestFactory {

	public static final String TOKEN_HEADER = "nom-token";

	private static final int MAX_CONNECTIONS = 4;

	private Context mContext;
	private URI mServerUrl = null;
	private HttpClient mClient = null;
	private ExecutorService mExecutor = null;

	public WSRequestFactory(Context context) {
		mContext = context;
	}

	public void init() {
		Resources res = mContext.getResources();
		mServerUrl = URI.create(res.getString(res.getIdentifier("ws_server_url", "string", mContext.getPackageName())));

		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 15000);
		HttpConnectionParams.setSoTimeout(params, 30000);
		// Paths (bundled data holds such image URLs) go to the server.
		params.setParameter(ClientPNames.DEFAULT_HOST,
				new HttpHost(mServerUrl.getHost(), mServerUrl.getPort(), mServerUrl.getScheme()));
		PoolingClientConnectionManager connections = new PoolingClientConnectionManager();
		connections.setMaxTotal(MAX_CONNECTIONS);
		connections.setDefaultMaxPerRoute(MAX_CONNECTIONS);
		mClient = new DefaultHttpClient(connections, params);
		mExecutor = Executors.newCachedThreadPool();
	}

	private WSRequest create(IWSRequestCallback callback, WSResponseParser parser, HttpUriRequest request) {
		String token = new Preferences(mContext).getYoinkToken();
		if (token != null) {
			request.addHeader(TOKEN_HEADER, token);
		}
		return new WSRequest(callback, parser, mClient, request, mExecutor);
	}

	private WSRequest get(IWSRequestCallback callback, WSResponseParser parser, String path) {
		return create(callback, parser, new HttpGet(mServerUrl.resolve(path)));
	}

	private WSRequest post(IWSRequestCallback callback, WSResponseParser parser, String path, String body) {
		HttpPost request = new HttpPost(mServerUrl.resolve(path));
		request.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
		return create(callback, parser, request);
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * This app's id, the string setting "app_id".
	 */
	private int getAppId() {
		Resources res = mContext.getResources();
		return Integer.parseInt(res.getString(res.getIdentifier("app_id", "string", mContext.getPackageName())));
	}

	//
	// Apps
	//

	/** Result: JSONObject of an AppConfigObject. */
	public WSRequest createRequestGetAppConfig(IWSRequestCallback callback, int appId, int yoinkId) {
		return get(callback, new WSResponseJSONObjectParser(), "apps/" + appId + "/config?yid=" + yoinkId);
	}

	/** Result: JSONObject of an AppProfileObject. */
	public WSRequest createRequestGetAppProfile(IWSRequestCallback callback, int appId) {
		return get(callback, new WSResponseJSONObjectParser(), "apps/" + appId + "/profile");
	}

	/** Result: JSONObject of an AppProfileObject, seen on a cross-sell screen. */
	public WSRequest createRequestGetAppProfileForCrossSell(IWSRequestCallback callback, int appId) {
		return get(callback, new WSResponseJSONObjectParser(), "apps/" + appId + "/profile?view=crosssell");
	}

	/** Result: JSONArray of at most count app profiles. */
	public WSRequest createRequestGetAppList(IWSRequestCallback callback, String listName, int count) {
		return get(callback, new WSResponseJSONArrayParser(), "lists/" + encode(listName) + "/apps?count=" + count);
	}

	/** Result: JSONArray of categories {"typeid","name","caption","applist":[app profiles]}. */
	public WSRequest createRequestGetAppListsByAppListsName(IWSRequestCallback callback, String listName) {
		return get(callback, new WSResponseJSONArrayParser(), "lists/" + encode(listName) + "/categories");
	}

	/**
	 * Result: byte[]. A URL that is a path goes to the server; getURI() gives the URL as passed.
	 * Null for a missing or malformed URL.
	 */
	public WSRequest createRequestGetImage(IWSRequestCallback callback, String url) {
		HttpGet request;
		try {
			request = new HttpGet(url);
		} catch (RuntimeException e) {
			return null;
		}
		return create(callback, new WSResponseByteArrayParser(), request);
	}

	/** Result: JSONArray of feed objects, newest first. */
	public WSRequest createRequestGetFeeds(IWSRequestCallback callback, int appId, int count) {
		return get(callback, new WSResponseJSONArrayParser(), "apps/" + appId + "/feeds?count=" + count);
	}

	/** Posts the game's play start. */
	public WSRequest createRequestSubmitPlayStart(IWSRequestCallback callback) {
		return post(callback, new WSResponseJSONObjectParser(), "apps/" + getAppId() + "/playstarts", "{}");
	}

	/** Posts a JSON array of logs {"tag","value","created_time"}. */
	public WSRequest createPostLogsRequest(IWSRequestCallback callback, int appId, int yoinkId, String jsonLogs) {
		return post(callback, new WSResponseJSONObjectParser(), "apps/" + appId + "/logs?yid=" + yoinkId, jsonLogs);
	}

	//
	// Leaderboards
	//

	/**
	 * Posts the player's scores (leaderboard type to score) earned at unixTime. Result: JSONArray
	 * of his LeaderboardScoreObject per type, with his ranks.
	 */
	public WSRequest createRequestSubmitScores(IWSRequestCallback callback, int appId, HashMap<Integer, Long> scores, int unixTime) {
		JSONObject body = new JSONObject();
		try {
			JSONObject jsonScores = new JSONObject();
			for (Map.Entry<Integer, Long> entry : scores.entrySet()) {
				jsonScores.put(String.valueOf(entry.getKey()), entry.getValue().longValue());
			}
			body.put("time", unixTime);
			body.put("scores", jsonScores);
		} catch (JSONException e) {
			return null;
		}
		return post(callback, new WSResponseJSONArrayParser(), "apps/" + appId + "/scores", body.toString());
	}

	/** Result: JSONArray of the global rank 1 LeaderboardScoreObject of each leaderboard type. */
	public WSRequest createRequestGetGlobalRankTops(IWSRequestCallback callback, int appId) {
		return get(callback, new WSResponseJSONArrayParser(), "apps/" + appId + "/leaderboards/top");
	}

	/**
	 * category: "friends" (the player and his friends), "global" or "top10". Result: JSONArray of
	 * LeaderboardScoreObject with ranks, best first.
	 */
	public WSRequest createRequestGetLeaderboardScores(IWSRequestCallback callback, int appId, int leaderboardType, String category) {
		return get(callback, new WSResponseJSONArrayParser(),
				"apps/" + appId + "/leaderboards/" + leaderboardType + "/" + encode(category));
	}

	//
	// Player and friends
	//

	/** categories: a JSON array of friend categories. Result: JSONObject of a FriendListObject. */
	public WSRequest createRequestGetFriends(IWSRequestCallback callback, String categories) {
		return get(callback, new WSResponseJSONObjectParser(), "friends?categories=" + encode(categories));
	}

	/** ids: a JSON array of player ids to send a friend request to. */
	public WSRequest createRequestAddFriends(IWSRequestCallback callback, String ids) {
		return post(callback, new WSResponseJSONObjectParser(), "friends/add", ids);
	}

	/** ids: a JSON array of player ids whose requests are approved. */
	public WSRequest createRequestApproveFriends(IWSRequestCallback callback, String ids) {
		return post(callback, new WSResponseJSONObjectParser(), "friends/approve", ids);
	}

	/** ids: a JSON array of player ids whose requests are rejected. */
	public WSRequest createRequestRejectFriends(IWSRequestCallback callback, String ids) {
		return post(callback, new WSResponseJSONObjectParser(), "friends/reject", ids);
	}

	/** profile: JSON such as {"display_name":...}. */
	public WSRequest createRequestSetUserProfile(IWSRequestCallback callback, int appId, String profile) {
		return post(callback, new WSResponseJSONObjectParser(), "me/profile?appid=" + appId, profile);
	}

	/** Result: JSONArray of picture URLs the player can take as his photo. */
	public WSRequest createRequestGetAvailableProfilePic(IWSRequestCallback callback) {
		return get(callback, new WSResponseJSONArrayParser(), "profilepics");
	}

	/** Result: JSONObject {"yuser":{"yoink_token":...}}, the player's token once linked to Facebook. */
	public WSRequest createRequestAuthByFB(IWSRequestCallback callback, String fbToken) {
		JSONObject body = new JSONObject();
		try {
			body.put("access_token", fbToken);
		} catch (JSONException e) {
			return null;
		}
		return post(callback, new WSResponseJSONObjectParser(), "auth/facebook", body.toString());
	}

	/**
	 * Registers the player with his e-mail address and nickname. Result: JSONObject
	 * {"yuser":{"yid":...,"yoink_token":...}}, his token then carrying "|email|".
	 */
	public WSRequest createRequestRegisterByEmail(IWSRequestCallback callback, String email, String nickname) {
		JSONObject body = new JSONObject();
		try {
			body.put("email", email);
			body.put("nick_name", nickname);
		} catch (JSONException e) {
			return null;
		}
		return post(callback, new WSResponseJSONObjectParser(), "auth/email", body.toString());
	}

	/** Posts a message (text, or the JSON of a FacebookPostObject) on the player's Facebook wall. */
	public WSRequest createRequestPostMessageOnFacebook(IWSRequestCallback callback, int appId, String message) {
		JSONObject body = new JSONObject();
		try {
			body.put("message", message);
		} catch (JSONException e) {
			return null;
		}
		return post(callback, new WSResponseJSONObjectParser(), "apps/" + appId + "/facebook/posts", body.toString());
	}
}
