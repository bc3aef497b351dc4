/*
 * Stands in for the platform's web-service server, the server that
 * com.telsatia.lib.ws.request.WSRequestFactory calls (a game's server is not rebuilt here).
 * It runs in-process on the JDK's HTTP server, at the address of the string setting
 * "ws_server_url", and answers every path the factory uses from PlatformStore. URLs in its
 * answers are absolute, built from its own address. It also serves image bytes (a solid-colour
 * PNG made from the path) and content packages (a zip built from the store), and keeps a journal
 * of the requests it received for tests.
 */
package platformserver;

import android.content.Context;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import platformserver.PlatformStore.ServerError;

public class PlatformServer {

	/** The header that carries the player's token. */
	public static final String TOKEN_HEADER = "nom-token";

	private static final int IMAGE_SIZE = 64;

	private static final Pattern APP_PATH = Pattern.compile("/apps/(\\d+)/(.+)");
	private static final Pattern LEADERBOARD_PATH = Pattern.compile("leaderboards/(\\d+)/([^/]+)");
	private static final Pattern LIST_PATH = Pattern.compile("/lists/([^/]+)/(apps|categories)");
	private static final Pattern FRIENDS_PATH = Pattern.compile("/friends/(add|approve|reject)");
	private static final Pattern PACKAGE_PATH = Pattern.compile("/packages/([^/]+)\\.zip");

	private static PlatformServer sInstance = null;

	private final HttpServer mServer;
	private final String mBase;
	private final String mServerKey;
	private final List<JSONObject> mReceived = new ArrayList<JSONObject>();
	private PlatformStore mStore;

	/**
	 * Starts the server on the "ws_server_url" setting; later calls return the same one.
	 */
	public static synchronized PlatformServer start(Context context) {
		if (sInstance != null && System.getProperties().get(sInstance.mServerKey) != sInstance.mServer) {
			sInstance = null; // stopped from another sandbox
		}
		if (sInstance == null) {
			Resources res = context.getResources();
			URI url = URI.create(res.getString(res.getIdentifier("ws_server_url", "string", context.getPackageName())));
			try {
				sInstance = new PlatformServer(url);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		sInstance.serve();
		return sInstance;
	}

	/**
	 * Robolectric loads this class once per sandbox, but the address can be bound only once in a
	 * process: the bound HttpServer (a JDK class) is kept in the system properties, and the
	 * instance that was started last answers on it.
	 */
	private PlatformServer(URI url) throws IOException {
		mBase = url.getScheme() + "://" + url.getHost() + ":" + url.getPort();
		mServerKey = "platformserver.HttpServer." + mBase;
		reset();
		HttpServer server = (HttpServer)System.getProperties().get(mServerKey);
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
			System.getProperties().put(mServerKey, server);
		}
		mServer = server;
	}

	private void serve() {
		try {
			mServer.removeContext("/");
		} catch (IllegalArgumentException e) {
			// nothing served yet
		}
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				PlatformServer.this.handle(exchange);
			}
		});
	}

	/**
	 * Seeds the store again and clears the journal.
	 */
	public synchronized void reset() {
		try {
			mStore = new PlatformStore();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (JSONException e) {
			throw new IllegalStateException("bad seed.json", e);
		}
		mReceived.clear();
	}

	/**
	 * Frees the address; start() binds it again.
	 */
	public void stop() {
		synchronized (PlatformServer.class) {
			mServer.stop(0);
			System.getProperties().remove(mServerKey);
			sInstance = null;
		}
	}

	/**
	 * The requests received so far, oldest first: {"method","path","query","headers","body"};
	 * header names are in lower case.
	 */
	public synchronized List<JSONObject> getReceived() {
		return new ArrayList<JSONObject>(mReceived);
	}

	/** The logs posted, each with "yid", "appid" and "market". */
	public synchronized List<JSONObject> getLogs() {
		return mStore.getLogs();
	}

	/** The Facebook posts made, {"post_id","yid","appid","message"}. */
	public synchronized List<JSONObject> getFacebookPosts() {
		return mStore.getFacebookPosts();
	}

	/** The play starts posted, {"play_id","yid","appid","time"}. */
	public synchronized List<JSONObject> getPlayStarts() {
		return mStore.getPlayStarts();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		String body = new String(readAll(exchange.getRequestBody()), "UTF-8");

		int status = 200;
		String type = "application/json; charset=utf-8";
		byte[] answer;
		synchronized (this) {
			try {
				JSONObject received = new JSONObject();
				JSONObject headers = new JSONObject();
				for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
					headers.put(header.getKey().toLowerCase(), header.getValue().get(0));
				}
				received.put("method", method).put("path", path).putOpt("query", query).put("headers", headers).put("body", body);
				mReceived.add(received);

				Object result = route(method, path, parseQuery(query), body, exchange.getRequestHeaders().getFirst(TOKEN_HEADER),
						exchange.getRequestHeaders().getFirst("nom-market"));
				if (result instanceof byte[]) {
					answer = (byte[])result;
					type = path.endsWith(".zip") ? "application/zip" : "image/png";
				} else if (result instanceof String) {
					answer = ((String)result).getBytes("UTF-8");
					type = "text/html; charset=utf-8";
				} else {
					answer = absolute(result).toString().getBytes("UTF-8");
				}
			} catch (ServerError e) {
				status = e.mStatus;
				answer = error(e.mCode, e.getMessage());
			} catch (JSONException e) {
				status = 400;
				answer = error(PlatformStore.ERROR_BAD_REQUEST, "bad JSON: " + e.getMessage());
			} catch (NumberFormatException e) {
				status = 400;
				answer = error(PlatformStore.ERROR_BAD_REQUEST, "bad number: " + e.getMessage());
			}
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	private Object route(String method, String path, Map<String, String> query, String body, String token, String market)
			throws ServerError, JSONException, IOException {
		boolean get = method.equals("GET");
		boolean post = method.equals("POST");
		Matcher m;
		if (get && path.startsWith("/images/")) {
			return png(path);
		}
		if (get && (m = PACKAGE_PATH.matcher(path)).matches()) {
			return zip(mStore.getPackageFiles(m.group(1)));
		}
		if (get && path.equals("/profilepics")) {
			return mStore.getProfilePics();
		}
		if (get && path.equals("/friends")) {
			return mStore.getFriends(token, required(query, "categories"));
		}
		if (post && (m = FRIENDS_PATH.matcher(path)).matches()) {
			return mStore.changeFriends(token, m.group(1), body);
		}
		if (post && path.equals("/me/profile")) {
			return mStore.setProfile(Integer.parseInt(required(query, "appid")), token, body);
		}
		if (post && path.equals("/auth/facebook")) {
			return mStore.authByFacebook(token, body);
		}
		if (post && path.equals("/auth/email")) {
			return mStore.authByEmail(token, body);
		}
		if (get && (m = LIST_PATH.matcher(path)).matches()) {
			if (m.group(2).equals("apps")) {
				return mStore.getAppList(m.group(1), count(query));
			}
			return mStore.getCategories(m.group(1));
		}
		if ((m = APP_PATH.matcher(path)).matches()) {
			int appId = Integer.parseInt(m.group(1));
			String rest = m.group(2);
			Matcher lb = LEADERBOARD_PATH.matcher(rest);
			if (get && rest.equals("profile")) {
				return mStore.getAppProfile(appId);
			} else if (get && rest.equals("description.html")) {
				return mStore.getAbout(appId);
			} else if (get && rest.equals("config")) {
				return mStore.getAppConfig(appId);
			} else if (get && rest.equals("feeds")) {
				return mStore.getFeeds(appId, count(query));
			} else if (get && rest.equals("leaderboards/top")) {
				return mStore.getRankTops(appId, token);
			} else if (get && lb.matches()) {
				return mStore.getScores(appId, Integer.parseInt(lb.group(1)), lb.group(2), token);
			} else if (post && rest.equals("scores")) {
				return mStore.submitScores(appId, token, body);
			} else if (post && rest.equals("facebook/posts")) {
				return mStore.postOnFacebook(appId, token, body);
			} else if (post && rest.equals("playstarts")) {
				return mStore.addPlayStart(appId, token);
			} else if (post && rest.equals("logs")) {
				return mStore.addLogs(appId, token, market, body);
			}
		}
		throw new ServerError(404, PlatformStore.ERROR_NOT_FOUND, "no " + method + " " + path);
	}

	private static Map<String, String> parseQuery(String query) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return params;
	}

	private static String required(Map<String, String> query, String name) throws ServerError {
		String value = query.get(name);
		if (value == null) {
			throw new ServerError(400, PlatformStore.ERROR_BAD_REQUEST, "missing " + name);
		}
		return value;
	}

	private static int count(Map<String, String> query) throws ServerError {
		return Integer.parseInt(required(query, "count"));
	}

	private static byte[] error(int code, String message) {
		try {
			JSONObject error = new JSONObject().put("code", code).put("message", message);
			return new JSONObject().put("error", error).toString().getBytes("UTF-8");
		} catch (JSONException | IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A copy of the JSON value in which every path ("/...") is an absolute URL on this server.
	 */
	private Object absolute(Object value) throws JSONException {
		if (value instanceof JSONObject) {
			JSONObject object = (JSONObject)value;
			JSONObject copy = new JSONObject();
			for (Iterator<String> keys = object.keys(); keys.hasNext();) {
				String key = keys.next();
				copy.put(key, absolute(object.get(key)));
			}
			return copy;
		} else if (value instanceof JSONArray) {
			JSONArray array = (JSONArray)value;
			JSONArray copy = new JSONArray();
			for (int i = 0; i < array.length(); i++) {
				copy.put(absolute(array.get(i)));
			}
			return copy;
		} else if (value instanceof String && ((String)value).startsWith("/")) {
			return mBase + value;
		}
		return value;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toByteArray();
	}

	/**
	 * A square PNG of one colour, taken from the path so each image looks different.
	 */
	static byte[] png(String path) throws IOException {
		int rgb = (path.hashCode() & 0xffffff) | 0x303030;
		byte[] row = new byte[1 + IMAGE_SIZE * 3];
		for (int x = 0; x < IMAGE_SIZE; x++) {
			row[1 + x * 3] = (byte)(rgb >> 16);
			row[2 + x * 3] = (byte)(rgb >> 8);
			row[3 + x * 3] = (byte)rgb;
		}
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		DeflaterOutputStream deflater = new DeflaterOutputStream(pixels);
		for (int y = 0; y < IMAGE_SIZE; y++) {
			deflater.write(row);
		}
		deflater.close();

		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream ihdr = new DataOutputStream(header);
		ihdr.writeInt(IMAGE_SIZE);
		ihdr.writeInt(IMAGE_SIZE);
		ihdr.write(new byte[] { 8, 2, 0, 0, 0 }); // 8 bits, RGB

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream png = new DataOutputStream(bytes);
		png.write(new byte[] { (byte)0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(png, "IHDR", header.toByteArray());
		chunk(png, "IDAT", pixels.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return bytes.toByteArray();
	}

	private static void chunk(DataOutputStream png, String type, byte[] data) throws IOException {
		byte[] name = type.getBytes("US-ASCII");
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(data);
		png.writeInt(data.length);
		png.write(name);
		png.write(data);
		png.writeInt((int)crc.getValue());
	}

	/**
	 * A zip of the files {"name":"text"}.
	 */
	private static byte[] zip(JSONObject files) throws IOException, JSONException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (Iterator<String> names = files.keys(); names.hasNext();) {
			String name = names.next();
			zip.putNextEntry(new ZipEntry(name));
			zip.write(files.getString(name).getBytes("UTF-8"));
			zip.closeEntry();
		}
		zip.close();
		return bytes.toByteArray();
	}
}
