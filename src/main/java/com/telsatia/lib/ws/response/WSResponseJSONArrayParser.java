package com.telsatia.lib.ws.response;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Gives the response body as a JSONArray, or null when it is not one.
 */
public class WSResponseJSONArrayParser extends WSResponseParser {

	@Override
	public Object parseContent(InputStream content) {
		String text = (String)new WSResponseStringParser().parseContent(content);
		JSONArray result = null;
		if (text != null) {
			try {
				result = new JSONArray(text);
			} catch (JSONException e) {
			}
		}
		return result;
	}
}
