package com.telsatia.lib.ws.model;

import com.telsatia.lib.ws.response.WSResultArray;

import org.json.JSONArray;
import org.json.JSONObject;

public class MarketArray extends WSResultArray {

	public MarketArray(JSONArray jsonArray) {
		super(jsonArray);
	}

	/**
	 * Null for an out-of-range index or a non-object element.
	 */
	@Override
	public MarketObject get(int index) {
		JSONObject elem = jsonArray.optJSONObject(index);
		return (elem == null) ? null : new MarketObject(elem);
	}
}
