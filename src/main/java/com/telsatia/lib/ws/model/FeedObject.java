package com.telsatia.lib.ws.model;

import com.telsatia.lib.ws.response.WSResultObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Feed entry whose message holds ':key:' tokens resolved against the "data" object.
 */
public class FeedObject extends WSResultObject {

	public static final String FEED_ID_KEY = "feedid";
	public static final String YID_KEY = "yid";
	public static final String TYPE_KEY = "typeid";
	public static final String TAG_KEY = "action";
	public static final String MESSAGE_KEY = "message";
	public static final String PARAMS_KEY = "data";
	public static final String TIME_CREATED_KEY = "create_time";
	
	public static final String FEED_ACTION_KEY = "feed_action";
	
	public static final String ACTION_KEY_LEADERBAORD = "leaderboard";
	public static final String ACTION_KEY_USER = "user";
	public static final String ACTION_KEY_FRIENDS = "friendsmanager";
	public static final String ACTION_KEY_APP = "app";
	
	public static final String FEED_PARAM_USER = "user";
	public static final String FEED_PARAM_APP = "app";
	public static final String FEED_PARAM_SCORE = "score";
	public static final String FEED_PARAM_PIC = "pic";
	
	public static final int ACTION_NONE = 0;
	public static final int ACTION_LEADERBOARD = 1;
	public static final int ACTION_FRIENDS = 2;
	public static final int ACTION_APP = 3;
	
	private int mFeedAction = ACTION_NONE;
	
	private String mParsedMessage = null;
	private String mPhotoUrl = null;
	
	private final String PARAM_DELIMITER = ":";
	
	public FeedObject(String jsonString) throws JSONException {
		super(jsonString);
	}

	public FeedObject(JSONObject jsonObj) {
		super(jsonObj);
	}
	
	public int getId() {
		return jsonObj.optInt(FEED_ID_KEY);
	}

	/**
	 * 0 when "yid" is missing.
	 */
	public int getYoinkId() {
		return jsonObj.optInt(YID_KEY);
	}
	
	public String getActionTag() {
		String actionTag = null; 
		if (!jsonObj.isNull(TAG_KEY)) {
			actionTag = jsonObj.optString(TAG_KEY);
		}
		return actionTag;
	}
	 
	/**
	 * mFeedAction is only set as a side effect of getPhotoUrl. Without a "pic" object, the action
	 * stays ACTION_NONE and parsing repeats on each call.
	 */
	public int getFeedAction() {
		if (mPhotoUrl == null)
			getPhotoUrl();
			
		return mFeedAction;
	}
	
	public String getPhotoUrl() {
		if (mPhotoUrl == null) {
			// Without a "data" object there is no "pic" either.
			JSONObject jsonParams = jsonObj.optJSONObject(PARAMS_KEY);
			JSONObject personObj = (jsonParams == null) ? null : jsonParams.optJSONObject(FEED_PARAM_PIC);
			if (personObj != null) {
				// Both the URL and the action come from data.pic. Actions are matched
				// case-insensitively, and unknown ones leave ACTION_NONE.
				mPhotoUrl = personObj.optString("pic");
				
				String paramAction = personObj.optString("action");
				if (ACTION_KEY_LEADERBAORD.equalsIgnoreCase(paramAction)) {
					mFeedAction = ACTION_LEADERBOARD;
				} else if (ACTION_KEY_APP.equalsIgnoreCase(paramAction)) {
					mFeedAction = ACTION_APP;
				} else if (ACTION_KEY_FRIENDS.equalsIgnoreCase(paramAction)) {
					mFeedAction = ACTION_FRIENDS;
				}
			}
		}
		return mPhotoUrl;
	}
	

	public String getMessage() {
		
		// Cached after the first parse. A feed without a message yields null and is re-parsed on
		// every call.
		if (mParsedMessage == null) {
			mParsedMessage = parseMessage();
		}
		
		return mParsedMessage;
	}
	
	public String parseMessage() {
		String message = null;

		String feedMessage = jsonObj.isNull(MESSAGE_KEY) ? null : jsonObj.optString(MESSAGE_KEY);
		if (feedMessage != null) {
			message = formatMessage(feedMessage);
		}
		return message;
	}	
	
//	'message' field - key tokens for enumeration that reference the 'data' JSON object
//	For example { "message":":user:, :app: was far better than you at :game:"}
//	string between ':' are the keys into the 'data' object: e.g. data.user.text
//	
//	In the above example we find JSON objects 'user', 'app', and 'game' in the data object.
//	So we turn: ":user:, :app: was far better than you at :game:"
//	       into ": actual_friend_name, actual_app_name was far better than you at actual_game_name"
	
	private String formatMessage(String rawMessage) {
		String message = rawMessage;
		// Tokens whose key has no object in "data", or that have no "data" object at all, stay in
		// the text unchanged. An empty "text" value becomes "(unknown)".
		String[] paramKeys = getParamKeys(rawMessage);
		if (paramKeys != null) {
			int numParams = paramKeys.length;
			
			// Get 'data' JSON object - this contains the key token param descriptors
			JSONObject params = jsonObj.optJSONObject(PARAMS_KEY);
		
			// For each key, lookup value from params and do replacement in message string
			for (int i=0; i<numParams; ++i) {
				String key = paramKeys[i];
				// Lookup param by key
				JSONObject param = (params == null) ? null : params.optJSONObject(key);
				if (param != null) {
					String value = param.optString("text");
					if ((value==null) || (value.length()==0))
						value = "(unknown)";
					
					// Replace all instances of this key (including wrapping ':')
					message = message.replace(PARAM_DELIMITER + key + PARAM_DELIMITER, value);
				}
			}
		}
		
		return message;
	}
	
	// Because message text can legitimately contain a ':' there's no
	// actual guarantee this will work...
	public String[] getParamKeys(String message) {
		String[] keys = null;
		
		if (message != null) {
			// Example: ":user:, :app: was" splits to ["", "user", ", ", "app", " was"]. The keys
			// are user and app. Trailing empty fields are dropped, so "at :game:" gives ["at ",
			// "game"].
			String[] fields = message.split(PARAM_DELIMITER);
			int numFields = fields.length;
			// Get the keys descriptions into param object from odd
			// array entries (assuming there are no missing ':')

			keys = new String[numFields/2];
			int idx = 0;
			// numFields/2 equals the number of odd indices below numFields, so the array is filled
			// exactly.
			for (int i=1; i<numFields; i+=2) {
				keys[idx++] = fields[i];
			}
		}
		
		return keys;
	}
	
	/**
	 * Null when "data" is missing or not an object.
	 */
	public JSONObject getActionParams() {
		// The parameter data needed to generate an actual action target object
		// is nested inside the content, so we just expose the entire parameter object
		JSONObject jsonParams = null;
		try {
			jsonParams = jsonObj.getJSONObject(PARAMS_KEY);
		} catch (JSONException ex) {
			
		}
		return jsonParams;
	}
		
	public long getTimeCreated() {
		// Seconds to milliseconds, e.g. 1300000000 becomes 1300000000000. A missing value gives 0.
		return jsonObj.optLong(TIME_CREATED_KEY) * 1000; // convert from unix timestamp
	}
}
