/*
 * Typed view over a JSON array of content or file entries, the kind AppConfigObject returns. get
 * wraps the element in a new ContentConfigObject on each call.
 */
package com.telsatia.lib.ws.model;

import com.telsatia.lib.ws.response.WSResultArray;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContentConfigArray extends WSResultArray {

	public ContentConfigArray(JSONArray jsonArray) {
		super(jsonArray);
	}

	/**
	 * Null for an out-of-range index or a non-object element.
	 */
	@Override
	public ContentConfigObject get(int index) {
		JSONObject elem = jsonArray.optJSONObject(index);
		return (elem == null) ? null : new ContentConfigObject(elem);
	}
}
