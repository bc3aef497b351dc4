package com.telsatia.lib.ws.model;

import com.telsatia.lib.ws.response.WSResultObject;

import org.json.JSONObject;

/**
 * One content or file entry of the app config. Getters return null for a missing key.
 */
public class ContentConfigObject extends WSResultObject {

	public static final String NAME_KEY = "name";
	public static final String ROOT_KEY = "root";
	public static final String START_PAGE_KEY = "start_page";
	public static final String PACKAGE_KEY = "package";

	public ContentConfigObject(JSONObject jsonObj) {
		super(jsonObj);
	}

	private String getString(String key) {
		return jsonObj.isNull(key) ? null : jsonObj.optString(key);
	}

	public String getName() {
		return getString(NAME_KEY);
	}

	public String getRoot() {
		return getString(ROOT_KEY);
	}

	public String getStartPage() {
		return getString(START_PAGE_KEY);
	}

	/**
	 * The URL of the content's zip package.
	 */
	public String getPackageUrl() {
		return getString(PACKAGE_KEY);
	}
}
