/*
 * Turns a server-sent action into an ACTION_VIEW Intent for its URL, so the system picks an app
 * that handles that URL's scheme.
 */
package com.telsatia.lib.ws.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Action type 12: {"type":12, "url":...} opens the URL.
 */
public class UrlActionObject extends ActionObject {

	public static final String URL_KEY = "url";

	public UrlActionObject(JSONObject jsonObj) {
		super(jsonObj);
	}

	public UrlActionObject(String jsonString) throws JSONException {
		super(jsonString);
	}

	public String getUrl() {
		// An absent or JSON-null "url" gives null, and generateIntent then returns no Intent at
		// all instead of one with an empty URI.
		return jsonObj.isNull(URL_KEY) ? null : jsonObj.optString(URL_KEY);
	}

	/**
	 * Null when there is no URL.
	 */
	@Override
	public Intent generateIntent(Context context) {
		String url = getUrl();
		return (url == null) ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	}
}
