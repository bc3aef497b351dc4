package com.telsatia.lib.ws.model;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a leaderboard params string into the JSON message submitted for a score post.
 */
public class FacebookPostObject {

	public static final String TYPE_KEY = "type";
	public static final String TYPE_SCORE = "score";
	public static final String TYPE_SCORE_WITH_PICTURE = "scoreWithPic";
	public static final String OPTIONS_KEY = "options";
	public static final String ATTACHMENTS_KEY = "attachments";

	// Leaderboard
	// The name of the LB (name value)
	public static final String LB_NAME_KEY = "name";
	public static final String PIC_FIELD_KEY = "picField";
	public static final String PICTURE_KEY = "picture";
	
	private String mType = null;

	private String mParamsString = null;

	/**
	 * Multiplier applied to every entry's score; 1 leaves scores untouched.
	 */
	private int mScoreCoefficient = 1;
	
	public FacebookPostObject (String type, String params, int coeff) {
		mParamsString = params;
		mType = type;
		mScoreCoefficient = coeff;
	}
	
	public FacebookPostObject (String type, String params) {
		this(type, params, 1);
	}
	
	public String getType() {
		return mType;
	}
	
	/**
	 * Converts the yoda server API feed object to a message to submit to facebook
	 * 
	 * Need to map between Yoda feed JSON and message object we send to the platform
	 * 
	 */
	public String toMessageToSubmit () {
		// Returned unchanged for any type other than "score" (case-insensitive).
		String message = "{}";
		
		String postType = null;
		
		if (TYPE_SCORE.equalsIgnoreCase(mType)) {
			postType = TYPE_SCORE;
			
			JSONArray postData = new JSONArray();
			JSONArray attachments = new JSONArray();
			
			boolean hasPictures = false;
			// A parse error ends the loop early. Entries already added are still posted.
			try {
				// Parse params string (this is array with LB entries)
				/** E.g
				 *  [ {"score":4,"type":"dragtest3","picture":"dragtest3.png?v2"},
				 *  {"score":400,"type":"nom1","rank":1,"previous":421}, 
				 *  {"score":3,"type":"numberoftouch","rank":1,"previous":6}, 
				 *  {"score":10200,"type":"score","rank":0,"previous":340} ]
				 */
				
				JSONArray array = new JSONArray(mParamsString);
				int n = array.length();
				for (int i=0; i<n; ++i) {
					
					JSONObject lbObj = array.getJSONObject(i);
					
					// Example: coefficient 10 and score 4 post 40. A missing score becomes 0.
					if (mScoreCoefficient != 1) {
						int valScore = lbObj.optInt("score");
						lbObj.put("score", mScoreCoefficient*valScore);
					}
					
					// Set name	we take this from the LB type key
					String lbName = lbObj.optString("type");
					if (lbName != null) {
						lbObj.put(LB_NAME_KEY, lbName);
						lbObj.remove("type");
					}
					
					// Set picture if one exists
					String path = lbObj.optString(PICTURE_KEY);
					// Only paths of existing files are attached. The entry then refers to the file
					// by name via picField, and any other "picture" value is left in place.
					if (path != null) {
						File file = new File(path);
						if (file.exists()) {
							lbObj.put(PIC_FIELD_KEY, file.getName());
							lbObj.remove(PICTURE_KEY);
							attachments.put(path);
							hasPictures = true;
						}
					}
					
					postData.put(lbObj);
				}
			} catch (JSONException e) {
				
			}
			
			// The type becomes scoreWithPic as soon as one picture was attached.
			postType = (hasPictures) ? TYPE_SCORE_WITH_PICTURE : TYPE_SCORE;
			
			JSONObject json = new JSONObject();
			try {
				json.put(TYPE_KEY, postType);
				json.put(OPTIONS_KEY, postData);
				json.put(ATTACHMENTS_KEY, attachments);
				
				message = json.toString();
				
			} catch (JSONException e) {
				
			}
		} 
		 
		return message;
	}
}
