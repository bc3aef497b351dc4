/*
 * Provides read-only access to one application-list entry of a web-service response. Its id, name
 * and caption come from the top-level keys, and getAppProfileArray exposes the contained apps.
 */
package com.telsatia.lib.ws.model;

import com.telsatia.lib.ws.response.WSResultObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppListObject extends WSResultObject {
	
	// Response message format:
	//{"applist":{"typeid":2,"name":"leisure","caption":"","results":[]}}
		
	public static final String APP_LIST_KEY = "applist";
	
	public static final String ID_KEY = "typeid";
	
	public static final String NAME_KEY = "name";
	
	public static final String DISPLAY_NAME_KEY = "caption";
	

	public AppListObject(JSONObject jsonObj) {
		super(jsonObj);
	}

	public AppListObject(String jsonString) throws JSONException {
		super(jsonString);
	}
	
	//
	// Data accessors
	//
	
	public int getId() {
		// Returns 0 when "typeid" is missing or not numeric.
		return jsonObj.optInt(ID_KEY);
	}
	
	public String getName() {
		String name = null;
		if (!jsonObj.isNull(NAME_KEY)) {
			name = jsonObj.optString(NAME_KEY);
		}
		return name;
	}
	
	public String getDisplayName() {
		String name = null;
		if (!jsonObj.isNull(DISPLAY_NAME_KEY)) {
			name = jsonObj.optString(DISPLAY_NAME_KEY);
		}
		return name;
	}
	
	/**
	 * Reads the array stored under "applist" in this object. The method returns null when that key
	 * is missing or does not hold an array.
	 */
	public AppProfileArray getAppProfileArray() {
		AppProfileArray appArray = null;
		JSONArray array = jsonObj.optJSONArray(APP_LIST_KEY);
		if (array != null)
			appArray = new AppProfileArray(array);
		
		return appArray;
	}
}
