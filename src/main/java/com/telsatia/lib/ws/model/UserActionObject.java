/*
 * Builds the Intent that opens the user-flow screen, whose activity class YGApplication supplies.
 * It passes the flow name and, for one name, an auth type as extras.
 */
package com.telsatia.lib.ws.model;

import android.content.Context;
import android.content.Intent;

import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.app.YGNativeUserFlowActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Action type 21: {"type":21, "name":"nuf_prompt"} opens the user flow, named by "name" if given.
 */
public class UserActionObject extends ActionObject {

	public static final String NAME_KEY = "name";

	public UserActionObject(JSONObject jsonObj) {
		super(jsonObj);
	}

	public UserActionObject(String jsonString) throws JSONException {
		super(jsonString);
	}

	public String getUserflowName() {
		return jsonObj.isNull(NAME_KEY) ? null : jsonObj.optString(NAME_KEY);
	}

	@Override
	public Intent generateIntent(Context context) {
		// The cast requires the application object to be a YGApplication; any other Application
		// type throws ClassCastException here.
		YGApplication app = (YGApplication)context.getApplicationContext();
		Intent intent = new Intent(context, app.getUserFlowActitityClass());
		String name = getUserflowName();
		if (name != null) {
			intent.putExtra("UserflowName", name);
			// As YGApplication.openUserFlow: the flow "nuf_fb" signs in with Facebook.
			if (name.equalsIgnoreCase("nuf_fb")) {
				intent.putExtra("AuthType", YGNativeUserFlowActivity.AUTH_FACEBOOK);
			}
		}
		return intent;
	}
}
