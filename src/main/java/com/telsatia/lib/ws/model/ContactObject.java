package com.telsatia.lib.ws.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A contact of the device's address book in JSON form:
 * {"display_name", "first_name", "last_name", "phones":[{"number", "type"}], "emails":[...]},
 * where a phone's type is "home", "mobile" or "work". A null name leaves its key out.
 */
public class ContactObject
{
	private JSONObject mJSON = null;
	
	public ContactObject(JSONObject json)
	{
		mJSON = json;
	}
	
	public void setDisplayName(String name)
	{
		put("display_name", name);
	}
	
	public void setFirstName(String name)
	{
		put("first_name", name);
	}
	
	public void setLastName(String name)
	{
		put("last_name", name);
	}
	
	public void addPhoneNumber(String number, String type)
	{
		JSONObject phone = new JSONObject();
		
		try
		{
			phone.put("number", number);
			phone.put("type", type);
		}
		catch (JSONException e)
		{
			// Only a null key or a non-finite number is refused.
		}
		
		addToArray("phones", phone);
	}
	
	public void addEmail(String email)
	{
		addToArray("emails", email);
	}
	
	public JSONObject toJSON()
	{
		return mJSON;
	}
	
	private void put(String key, Object value)
	{
		try
		{
			mJSON.put(key, value);
		}
		catch (JSONException e)
		{
			// Only a null key or a non-finite number is refused.
		}
	}
	
	private void addToArray(String key, Object value)
	{
		JSONArray array = mJSON.optJSONArray(key);
		
		if (array == null)
		{
			array = new JSONArray();
			put(key, array);
		}
		
		array.put(value);
	}
}
