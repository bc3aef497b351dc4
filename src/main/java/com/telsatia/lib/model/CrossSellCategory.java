/*
 * Groups app profiles under a type id, a name and a caption, all parsed from one JSON object. Each
 * entry of its "applist" array becomes an AppProfile through AppProfileObject.
 */
package com.telsatia.lib.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.telsatia.lib.ws.model.AppProfileObject;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrossSellCategory {

	private String 	mTypeId = null;
	private String	mName = null;
	private String 	mCaption = null;

	/**
	 * Starts empty, so getAppProfileArray never returns null unless it is set to null.
	 */
	private ArrayList<AppProfile> 	mAppProfileArray = new ArrayList<AppProfile>();
	private Drawable				mDrawable = null;
	
	public String getTypeId() {
		return mTypeId;
	}
	public void setTypeId(String typeId) {
		this.mTypeId = typeId;
	}
	
	public String getName() {
		return mName;
	}
	public void setName(String name) {
		this.mName = name;
	}
	
	public String getCaption() {
		return mCaption;
	}
	public void setCaption(String caption) {
		this.mCaption = caption;
	}

	public ArrayList<AppProfile> getAppProfileArray() {
		return mAppProfileArray;
	}
	public void setAppProfileArray(ArrayList<AppProfile> appProfileArray) {
		this.mAppProfileArray = appProfileArray;
	}	
	
	public Drawable getDrawable() {
		return mDrawable;
	}
	
	/**
	 * If any key is missing or any entry fails, parsing stops there: the values and profiles read
	 * so far stay, and the rest keep their defaults.
	 */
	public CrossSellCategory(Context context, JSONObject jobj) {
		try {
			mTypeId = jobj.getString("typeid");
			mName = jobj.getString("name");
			mCaption = jobj.getString("caption");
			
			JSONArray ary = jobj.getJSONArray("applist");
			int len = ary.length();
			for (int i=0; i<len; i++) {
				JSONObject jsonObj = ary.getJSONObject(i);
				mAppProfileArray.add(new AppProfile(new AppProfileObject(jsonObj)));
			}
			
		} catch (JSONException e) {
			e.printStackTrace();			
		} catch(Exception e) {
			e.printStackTrace();
		}		

	}
}
