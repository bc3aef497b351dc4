/*
 * Typed view over a JSON array of app profiles. get wraps the element in a new AppProfileObject on
 * each call, so results are never reused.
 */
package com.telsatia.lib.ws.model;

import com.telsatia.lib.ws.response.WSResultArray;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppProfileArray extends WSResultArray {

	public AppProfileArray(JSONArray jsonArray) {
		super(jsonArray);
	}

	/**
	 * Null for an out-of-range index or a non-object element.
	 */
	@Override
	public AppProfileObject get(int index) {
		JSONObject elem = jsonArray.optJSONObject(index);
		return (elem == null) ? null : new AppProfileObject(elem);
	}
}
