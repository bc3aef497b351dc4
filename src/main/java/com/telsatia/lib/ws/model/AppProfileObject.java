/*
 * Gives read access to one application profile returned by the web service. It covers naming,
 * package, several image and description URLs, a "launch" action object and a screenshot array.
 * Every string getter follows the same rule: a key that is missing or JSON null yields null, and
 * any other value is converted to text by optString. No value is cached, so each call reads the
 * wrapped JSON again.
 */
package com.telsatia.lib.ws.model;

import com.telsatia.lib.ws.response.WSResultObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppProfileObject extends WSResultObject {

	//
	// JSON keys for accessor values
	//
	// package naming
	public static final String APP_TITLE_KEY = "title";
	public static final String APP_NAME_KEY = "name";
	public static final String APP_ID_KEY = "appid";
	public static final String PACKAGE_NAME_KEY = "package";
	
	// URL keys
	public static final String LOGO_URL_KEY = "app_title";
	public static final String SCREEN_BG_URL_KEY = "screen_background";
	public static final String FOOTER_BG_URL_KEY = "footer_background";
	public static final String DESC_BG_URL_KEY = "desc_background";
	public static final String TITLE_SCREEN_URL_KEY = "title_screenshot";
	public static final String ICON_URL_KEY = "icon";
	/**
	 * The description text URL uses "description", while DESC_URL_KEY reads "desc_contents". These
	 * are two separate fields.
	 */
	public static final String DESC_TEXT_URL_KEY = "description";
	public static final String MARKETPLACE_IMAGE_KEY = "marketplace_image";
	
	public static final String DESC_URL_KEY = "desc_contents";
	
	// action data object
	public static final String ACTION_KEY = "launch";
	public static final String SCREENSHOT_KEY = "screenshot";
	
	public AppProfileObject(JSONObject jsonObj) {
		super(jsonObj);
	}

	public AppProfileObject(String jsonString) throws JSONException {
		super(jsonString);
	}

	//
	// Data accessors
	//
	
	public String getAppId() {
		// The id is returned as text. A numeric JSON value such as 42 becomes "42".
		String id = null;
		if (!jsonObj.isNull(APP_ID_KEY))
			id = jsonObj.optString(APP_ID_KEY);
		
		return id;
	}
	
	public String getAppTitle() {
		String name = null;
		if (!jsonObj.isNull(APP_TITLE_KEY)) {
			name = jsonObj.optString(APP_TITLE_KEY);
		}
		return name;
	}

	public String getAppName() {
		String name = null;
		if (!jsonObj.isNull(APP_NAME_KEY)) {
			name = jsonObj.optString(APP_NAME_KEY);
		}
		return name;
	}

	public String getPackageName() {
		String name = null;
		if (!jsonObj.isNull(PACKAGE_NAME_KEY)) {
			name = jsonObj.optString(PACKAGE_NAME_KEY);
		}
		return name;
	}
	
	public String getLogoUrl() {
		String name = null;
		if (!jsonObj.isNull(LOGO_URL_KEY)) {
			name = jsonObj.optString(LOGO_URL_KEY);
		}
		return name;
	}
	
	public String getScreenBackgroundUrl() {
		String name = null;
		if (!jsonObj.isNull(SCREEN_BG_URL_KEY)) {
			name = jsonObj.optString(SCREEN_BG_URL_KEY);
		}
		return name;
	}
	
	public String getFooterBackgroundUrl() {
		String name = null;
		if (!jsonObj.isNull(FOOTER_BG_URL_KEY)) {
			name = jsonObj.optString(FOOTER_BG_URL_KEY);
		}
		return name;
	}

	public String getDescBackgroundUrl() {
		String name = null;
		if (!jsonObj.isNull(DESC_BG_URL_KEY)) {
			name = jsonObj.optString(DESC_BG_URL_KEY);
		}
		return name;
	}

	public String getDescUrl() {
		String name = null;
		if (!jsonObj.isNull(DESC_URL_KEY)) {
			name = jsonObj.optString(DESC_URL_KEY);
		}
		return name;
	}

	public String getTitleScreenUrl() {
		String name = null;
		if (!jsonObj.isNull(TITLE_SCREEN_URL_KEY)) {
			name = jsonObj.optString(TITLE_SCREEN_URL_KEY);
		}
		return name;
	}

	public String getIconUrl() {
		String name = null;
		if (!jsonObj.isNull(ICON_URL_KEY)) {
			name = jsonObj.optString(ICON_URL_KEY);
		}
		return name;
	}
	
	public String getDescTextUrl() {
		String name = null;
		if (!jsonObj.isNull(DESC_TEXT_URL_KEY)) {
			name = jsonObj.optString(DESC_TEXT_URL_KEY);
		}
		return name;
	}
	
	/**
	 * The launch object is always wrapped as an AppActionObject, whatever its type field says. Its
	 * generateIntent then decides what to launch.
	 */
	public ActionObject getActionData() {
		ActionObject actionObj = null;
		
		if (!jsonObj.isNull(ACTION_KEY)) {
			actionObj = new AppActionObject(jsonObj.optJSONObject(ACTION_KEY));
		}

		return actionObj;
	}
	
	public JSONArray getScreenshotArray() {
		// The method returns null when the key is missing, JSON null, or holds something other
		// than an array.
		return jsonObj.isNull(SCREENSHOT_KEY) ? null : jsonObj.optJSONArray(SCREENSHOT_KEY);
	}
	
	public String getMarketplaceImageUrl() {
		String url = null;
		if (!jsonObj.isNull(MARKETPLACE_IMAGE_KEY)) {
			url = jsonObj.optString(MARKETPLACE_IMAGE_KEY);
		}
		return url;
	}
	
}
