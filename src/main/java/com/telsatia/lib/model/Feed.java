/*
 * Holds one feed item: ids, message, photo URL, timestamps and action parameters, the last kept
 * both as the raw string and as a parsed JSONObject. getAgo turns the time since mFeededTime into
 * short relative text such as "2 hrs 30 mins ago", using string resources when they are given.
 */
package com.telsatia.lib.model;

import android.content.res.Resources;

import com.telsatia.lib.R;

import org.json.JSONException;
import org.json.JSONObject;

public class Feed {

	private int mId = 0;
	private int mFeedAction = 0;
	private String mFeedActionParams;
	private String mMessage = null;
	private String mPhotoUrl = null;
	private long mCreated = 0;
	private long mModified;
	private long mFeededTime;
	private JSONObject mjsonActionParams = null;
	
	public Feed() {
	}

	public void setId(int id) {
		this.mId = id;
	}
	public int getId() {
		return this.mId;
	}
		
	public void setFeedAction(int action) {
		this.mFeedAction = action;
	}	
	public int getFeedAction() {
		return this.mFeedAction;
	}

	/**
	 * Parses once when set: a null or unparseable string leaves the JSON form null, while the raw
	 * string is still kept.
	 */
	public void setFeedActionParams(String params) {
		this.mFeedActionParams = params;
		if (mFeedActionParams != null) {
			try {
                mjsonActionParams = new JSONObject(mFeedActionParams);
            } catch (JSONException e) {
            	mjsonActionParams = null;
            }	
		} else {
			mjsonActionParams = null;
		}
	}
	public String getFeedActionParams() {
		return this.mFeedActionParams;
	}
	public JSONObject getFeedActionParamsInJSON() {
		return this.mjsonActionParams;
	}
	
	public void setMessage(String message) {
		this.mMessage = message;
	}
	public String getMessage() {
		return this.mMessage;
	}

	public void setPhotoUrl(String photoUrl) {
		this.mPhotoUrl = photoUrl;
	}
	public String getPhotoUrl() {
		return this.mPhotoUrl;
	}

	public void setCreatedTime(long createdTime) {
		this.mCreated = createdTime;
	}
	public long getCreatedTime() {
		return this.mCreated;
	}

	public void setModifiedTime(long modifiedTime) {
		this.mModified = modifiedTime;
	}
	public long getModifiedTime() {
		return this.mModified;	
	}	
	
	public void setFeededTime(long feededTime) {
		this.mFeededTime = feededTime;
	}
	public long getFeededTime() {
		return this.mFeededTime;	
	}	

	/**
	 * With null resources the English defaults below are used.
	 */
	public String getAgo(Resources resources) {
		
		String justNow = "just now";
		String daysAgo = "days ago";
		String yesterday = "Yesterday";
		String strHrs = "hrs";
		String strHr = "hr";
		String minsAgo = "mins ago";
		
		if (resources == null) {
			// defaults above are used
		} else {
			try {
                justNow = resources.getString(R.string.feed_time_just_now);
                daysAgo = resources.getString(R.string.feed_time_days_ago);
                yesterday = resources.getString(R.string.feed_time_yesterday);
                strHrs = resources.getString(R.string.feed_time_hours);
                strHr = resources.getString(R.string.feed_time_hour);
                minsAgo = resources.getString(R.string.feed_time_mins_ago);
            } catch (Resources.NotFoundException e) {
            	// If any lookup fails, all six strings end up at their defaults: these five are
            	// reset here, and minsAgo is fetched last, so it still holds its default.
            	justNow = "just now";
            	daysAgo = "days ago";
            	yesterday = "Yesterday";
            	strHrs = "hrs";
            	strHr = "hr";
            }
		}
		
		String feeded = "";
		long time = mFeededTime;
		long now = System.currentTimeMillis();
		// Elapsed whole seconds; a feeded time in the future gives a negative value, which falls
		// into the just-now case.
		long ago = (now - time)/1000; 
		
		// A negative feeded time yields an empty string.
		if(time < 0) {
			feeded = "";
		} else if (ago < 60) {
			feeded = justNow;
		} else {
			// Splits seconds into days, hours and minutes, e.g. 9000 s gives 150 min, so mins 30,
			// hours 2, days 0, which reads "2 hrs 30 mins ago".
			ago = ago / 60;
			long mins = ago % 60;
			ago = ago/60;
			long hours = ago % 24;
			ago = ago/24;
			long days = ago;
			// Two or more days gives a count, e.g. "3 days ago"; exactly one day (24 to 47 hours)
			// gives "Yesterday".
			if (days > 1) {
				feeded = "" + String.valueOf(days) + " " + daysAgo;			
			} else if (days == 1) {
				feeded = yesterday;
			} else if (hours > 1) {
				// Ends with a space; when mins is 0 or 1, the result stays as, e.g., "3 hrs ".
				feeded = "" + String.valueOf(hours) + " " + strHrs + " ";
				if (mins > 1) {
					feeded = "" + feeded + String.valueOf(mins) + " " + minsAgo;
				}
			} else if (hours > 0) {
				feeded = "" + String.valueOf(hours) + " " + strHr + " ";
				if (mins > 1) {
					feeded = "" + feeded + String.valueOf(mins) + " " + minsAgo;
				}
			} else if (mins > 1){
				feeded = "" + String.valueOf(mins) + " " + minsAgo;	
			} else {
				feeded = justNow;
			}
		}
		
		return feeded;
	}
}
