package com.telsatia.lib.ws.response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the web-service result objects: wraps one JSON object, which may be null.
 */
public class WSResultObject {

	protected JSONObject jsonObj;

	public WSResultObject(JSONObject jsonObj) {
		this.jsonObj = jsonObj;
	}

	public WSResultObject(String jsonString) throws JSONException {
		this(new JSONObject(jsonString));
	}

	/**
	 * The JSON text of the wrapped object ("null" for none), so it can be parsed again as another
	 * result type.
	 */
	@Override
	public String toString() {
		return String.valueOf(jsonObj);
	}
}
