package com.telsatia.lib.ws.model;

import com.telsatia.lib.ws.response.WSResultObject;

import org.json.JSONException;

/**
 * The result a game reports when it ends: {"<score name>":score, ...}.
 */
public class ContentResultObject extends WSResultObject {

	public ContentResultObject(String jsonString) throws JSONException {
		super(jsonString);
	}

	/**
	 * 0 when the game reported no score under that name.
	 */
	public long getGameScore(String name) {
		return jsonObj.optLong(name);
	}
}
