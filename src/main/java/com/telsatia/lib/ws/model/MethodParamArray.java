package com.telsatia.lib.ws.model;

import com.telsatia.lib.ws.response.WSResultArray;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The params of a call from the contents: [{"name":..., "value":...}, ...].
 */
public class MethodParamArray extends WSResultArray {

	private HashMap<String, String> mValues = new HashMap<String, String>();

	/**
	 * A call without params (a null array) fails here, so the caller is left with null params.
	 */
	public MethodParamArray(JSONArray jsonArray) {
		super(jsonArray);

		int n = jsonArray.length();
		for (int i = 0; i < n; i++) {
			JSONObject param = jsonArray.optJSONObject(i);
			if (param != null && !param.isNull("name")) {
				mValues.put(param.optString("name"), param.isNull("value") ? null : param.optString("value"));
			}
		}
	}

	/**
	 * The value as text (true gives "true"); null when the param is absent.
	 */
	public String get(String name) {
		return mValues.get(name);
	}
}
