/*
 * Wraps a JSON array of application lists. Each element is read on demand as an AppListObject.
 */
package com.telsatia.lib.ws.model;

import com.telsatia.lib.ws.response.WSResultArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppListArray extends WSResultArray {

	public AppListArray(JSONArray jsonArray) {
		super(jsonArray);
	}

	public AppListArray(String jsonString) throws JSONException {
		super(jsonString);
	}
	
	@Override
	public AppListObject get(int index) {
		// An index out of range, or an element that is not an object, returns null instead of
		// throwing.
		JSONObject elem = jsonArray.optJSONObject(index);
		return (elem == null) ? null : new AppListObject(elem);
	}
}
