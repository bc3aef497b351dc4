package com.telsatia.lib.ws.response;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gives the response body as a JSONObject, or null when it is not one.
 */
public class WSResponseJSONObjectParser extends WSResponseParser {

	@Override
	public Object parseContent(InputStream content) {
		String text = (String)new WSResponseStringParser().parseContent(content);
		JSONObject result = null;
		if (text != null) {
			try {
				result = new JSONObject(text);
			} catch (JSONException e) {
			}
		}
		return result;
	}
}
