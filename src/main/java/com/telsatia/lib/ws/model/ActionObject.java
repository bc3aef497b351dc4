package com.telsatia.lib.ws.model;

import android.content.Context;
import android.content.Intent;

import com.telsatia.lib.ws.response.WSResultObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An action the platform can run, e.g. the "launch" object of an app profile:
 * {"type":1, ...}. Types: 1 app, 11 market, 12 url, 21 user flow, 22 leaderboard, 23 app profile.
 */
public abstract class ActionObject extends WSResultObject {

	public static final String TYPE_KEY = "type";

	/**
	 * -1 until getType() has read the type.
	 */
	protected int mActionType = -1;

	public ActionObject(JSONObject jsonObj) {
		super(jsonObj);
	}

	public ActionObject(String jsonString) throws JSONException {
		super(jsonString);
	}

	/**
	 * -1 when there is no type.
	 */
	public int getType() {
		if (mActionType == -1 && jsonObj != null) {
			mActionType = jsonObj.optInt(TYPE_KEY, -1);
		}
		return mActionType;
	}

	/**
	 * A new action of the class that handles this type, on the same JSON; null for an unknown
	 * type.
	 */
	public ActionObject toTypedActionObject() {
		ActionObject typed = null;
		switch (getType()) {
		case 1:
		case 23:
			typed = new AppActionObject(jsonObj);
			break;
		case 11:
			typed = new MarketActionObject(jsonObj);
			break;
		case 12:
			typed = new UrlActionObject(jsonObj);
			break;
		case 21:
			typed = new UserActionObject(jsonObj);
			break;
		case 22:
			typed = new LeaderboardActionObject(jsonObj);
			break;
		default:
			break;
		}
		return typed;
	}

	public abstract Intent generateIntent(Context context);
}
