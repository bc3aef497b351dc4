/*
 * Turns a "launch" JSON object into an Android Intent. It reads the action type, then builds
 * either an explicit intent to an activity of another package or an intent to open the app profile
 * screen carrying the app id.
 */
package com.telsatia.lib.ws.model;

import android.content.Context;
import android.content.Intent;

import com.telsatia.lib.app.AppProfileActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class AppActionObject extends ActionObject {

	// {"type":1, "appid":..., "activity":".SignIn", "package":...}
	
	public static final String APP_ID_KEY = "appid";
	public static final String ACTIVITY_KEY = "activity";
	public static final String PACKAGE_NAME_KEY = "package";
	
	public AppActionObject(JSONObject jsonObj) {
		super(jsonObj);
	}
	
	public AppActionObject(String jsonString) throws JSONException {
		super(jsonString);
	}

	//
	// Action data accessors
	//
	
	public int getAppId() {
		return jsonObj.optInt(APP_ID_KEY);
	}
	
	/**
	 * A missing key or a JSON null returns null rather than the empty string that optString alone
	 * would give.
	 */
	public String getActivity() {
		String activity = null;
		if (!jsonObj.isNull(ACTIVITY_KEY)) {
			activity = jsonObj.optString(ACTIVITY_KEY);
		}
		return activity;
	}

	public String getPackageName() {
		String name = null;
		if (!jsonObj.isNull(PACKAGE_NAME_KEY)) {
			name = jsonObj.optString(PACKAGE_NAME_KEY);
		}
		return name;
	}
	
	//
	// Action implementation
	//
	
	@Override
	public Intent generateIntent(Context context) {
		Intent intent = null;
		
		if (mActionType == -1)
			getType();

		switch (mActionType) {
		case 1: {
			// Launch an activity of the given package
			String packageName = getPackageName();
			// The activity value is appended to the package name, so a relative name works.
			// Example: package "a.b" with activity ".SignIn" gives the class "a.b.SignIn".
			String activityName = packageName + getActivity();
			intent = new Intent();
			intent.setClassName(packageName, activityName);
			break;
		}

		case 23: {
			// Show the app profile
			intent = new Intent(context, AppProfileActivity.class);
			int appId = getAppId();
			intent.putExtra("AppId", appId);
			break;
		}
		
		// Any other type produces no intent, and the method returns null.
		default: {
			break;
		}
		}

		return intent;
	}
}
