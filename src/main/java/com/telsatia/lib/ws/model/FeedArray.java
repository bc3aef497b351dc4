/*
 * Wraps a JSON array of feed entries so each element comes out as a FeedObject, while length() and
 * the null-array handling come from WSResultArray.
 */
package com.telsatia.lib.ws.model;

import com.telsatia.lib.ws.response.WSResultArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedArray extends WSResultArray {

	public FeedArray(JSONArray jsonArray) {
		super(jsonArray);
	}

	public FeedArray(String jsonString) throws JSONException {
		super(jsonString);
	}

	/**
	 * Null for an out-of-range index or a non-object element.
	 */
	@Override
	public FeedObject get(int index) {
		JSONObject elem = jsonArray.optJSONObject(index);
		return (elem == null) ? null : new FeedObject(elem);
	}
}
