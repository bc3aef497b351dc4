package com.telsatia.lib.widget;

import java.util.EventObject;
import java.util.HashMap;

/**
 * A call the game contents make to the platform: its type (from MethodMap) and its data (the
 * request's params, a JSONArray of {"name","value"}, or a value derived from them).
 */
public class ContentsStatusEvent extends EventObject {

	private int mType;
	private Object mData;

	public ContentsStatusEvent(Object source, int type, String name, Object data) {
		super(source);
		mType = type;
		mData = data;
	}

	public int getType() {
		return mType;
	}

	public Object getData() {
		return mData;
	}

	/**
	 * Maps the "method" of a request from the contents to the event type that the AIR activity
	 * handles. An unknown method gives 0, which is not raised.
	 */
	public static final class MethodMap {

		private static final HashMap<String, Integer> sTypes = new HashMap<String, Integer>();

		static {
			sTypes.put("contentsLoaded", 1);
			sTypes.put("gameOvered", 5);
			sTypes.put("contentsFinished", 6);
			sTypes.put("showFeeds", 7);
			sTypes.put("hideFeeds", 8);
			sTypes.put("showLeaderboard", 9);
			sTypes.put("getAppData", 12);
			sTypes.put("setAppData", 13);
			sTypes.put("addLog", 14);
			sTypes.put("postOnFacebook", 15);
			sTypes.put("isRegisteredPlayer", 16);
			sTypes.put("showNewUserFlow", 17);
			sTypes.put("showFeedback", 18);
			sTypes.put("launchMarket", 19);
			sTypes.put("showInvite", 20);
			sTypes.put("gameStarted", 21);
			sTypes.put("showMoreGames", 22);
			sTypes.put("showAds", 23);
		}

		public static int get(String method) {
			Integer type = sTypes.get(method);
			return (type == null) ? 0 : type.intValue();
		}
	}
}
