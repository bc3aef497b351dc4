package com.telsatia.lib.ws.response;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Base of the web-service result arrays: wraps one JSON array, which may be null.
 */
public class WSResultArray {

	protected JSONArray jsonArray;

	public WSResultArray(JSONArray jsonArray) {
		this.jsonArray = jsonArray;
	}

	public WSResultArray(String jsonString) throws JSONException {
		this(new JSONArray(jsonString));
	}

	/**
	 * 0 for a null array.
	 */
	public int length() {
		return (jsonArray == null) ? 0 : jsonArray.length();
	}

	/**
	 * The raw element, or null past the end. Subclasses return their own result type.
	 */
	public Object get(int index) {
		return (jsonArray == null) ? null : jsonArray.opt(index);
	}
}
