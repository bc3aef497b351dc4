/*
 * Holds one store entry, made of a market_type name and a "data" object of URLs. getUrl picks a
 * named URL variant and falls back to the plain "url" value.
 */
package com.telsatia.lib.ws.model;

import com.telsatia.lib.ws.response.WSResultObject;

import org.json.JSONException;
import org.json.JSONObject;

public class MarketObject extends WSResultObject {

	public static final String TYPE_KEY = "market_type";
	public static final String DATA_KEY = "data";
	
	public static final String URL_KEY = "url";
	public static final String URL_LITE_KEY = "url_lite";
	public static final String URL_FULL_KEY = "url_full";
	
	public static final String MARKET_GOOGLE = "goog";
	public static final String MARKET_AMAZON = "amzn";
	public static final String MARKET_HANDSTER = "handster";
	public static final String MARKET_MOTO_W = "motow";
	public static final String MARKET_MOTO_E = "motoe";
	public static final String MARKET_GETJAR = "getjar";
	public static final String MARKET_NOM = "nom";

	public MarketObject(JSONObject jsonObj) {
		super(jsonObj);
	}

	public MarketObject(String jsonString) throws JSONException {
		super(jsonString);
	}

	public String getMarketType() {
		return jsonObj.isNull(TYPE_KEY) ? null : jsonObj.optString(TYPE_KEY);
	}

	/**
	 * Example: name "lite" looks up "url_lite", and null or an empty name looks up "url". If that
	 * key is absent or JSON null, the plain "url" value is returned. A missing or non-object
	 * "data" makes getJSONObject throw, and the result is null.
	 */
	public String getUrl(String name) {
		String urlName = URL_KEY;
		if ((name != null) && (name.length() != 0)) {
			urlName = "url_" + name;
		}
		
		String url = null;
		try {
			JSONObject dataObj = jsonObj.getJSONObject(DATA_KEY);
			if (dataObj != null) {
				if (dataObj.isNull(urlName)) {
					// Check to see if we have just plain URL
					if (!dataObj.isNull(URL_KEY)) {
						url = dataObj.optString(URL_KEY);
 					}
				} else {
					url = dataObj.optString(urlName);
				}
			}
		} catch (JSONException ex) {
			
		}
		return url;
	}

	public String getUrl() {
		// This passes "url" as the name, so the first lookup is "url_url". That key is normally
		// absent, so the result comes from the plain "url" fallback.
		return getUrl(URL_KEY);
	}
}
