/*
 * Wraps a configuration JSON object and reads each value from jsonObj on every call. Nothing is
 * cached, and each list getter builds a fresh ContentConfigArray over the same JSON array.
 */
package com.telsatia.lib.ws.model;

import com.telsatia.lib.ws.response.WSResultObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's content configuration:
 * {"version":1, "contents":[{"name","root","start_page","package"}], "files":[{"name","package"}]}.
 */
public class AppConfigObject extends WSResultObject {

	public static final String VERSION_KEY = "version";
	public static final String CONTENTS_KEY = "contents";
	public static final String FILES_KEY = "files";

	public AppConfigObject(JSONObject jsonObj) {
		super(jsonObj);
	}

	public AppConfigObject(String jsonString) throws JSONException {
		super(jsonString);
	}

	public long getVersion() {
		// optLong gives 0 when "version" is missing or cannot be read as a number.
		return jsonObj.optLong(VERSION_KEY);
	}

	/**
	 * Null when "contents" is missing.
	 */
	public ContentConfigArray getContentConfigs() {
		JSONArray array = jsonObj.optJSONArray(CONTENTS_KEY);
		return (array == null) ? null : new ContentConfigArray(array);
	}

	/**
	 * Null when "files" is missing.
	 */
	public ContentConfigArray getFileConfigs() {
		JSONArray array = jsonObj.optJSONArray(FILES_KEY);
		// File entries share the ContentConfigArray type with contents, so each one is read as a
		// ContentConfigObject.
		return (array == null) ? null : new ContentConfigArray(array);
	}
}
