/*
 * Bridges ActionScript callers to the Android game application through the FRE extension API.
 * createContext hands the runtime a context whose function table maps exported name strings to the
 * FREFunction fields below. Many of those functions read their arguments from one FREArray in
 * params[0] and call YGApplication or the application's YGAIRGameActivity. They report a boolean
 * FREObject, falling back to false when a caught exception occurs. JSON requests keyed by "method"
 * go to YGAIRGameActivity.processRequest through the submitRequest overloads. Named score
 * submission and score posting go through submitAsyncCall instead, which returns a request id at
 * once and later dispatches a status event from an AsyncRequest thread, while
 * PlatformEventListener forwards platform events the same way.
 */
package com.telsatia.lib.ane.core;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Looper;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;
import com.telsatia.lib.app.YGAIRGameActivity;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.widget.YGPlatformEvent;
import com.telsatia.lib.widget.YGPlatformEventListener;
import com.telsatia.lib.ws.request.WSRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * initialize and dispose do nothing, so the only fields changed after construction are
 * mfreContext, set by createContext, and mlistenerPFEvents, set and cleared by the enable and
 * disable functions.
 */
public class NOMANECore implements FREExtension
{
	/**
	 * Each of these strings is a key in the table built by getFunctions, so renaming one changes
	 * the name the ActionScript side must call.
	 */
	private static final String API_SET_APP_DATA = "setAppData";
	private static final String API_GET_APP_DATA = "getAppData";
	private static final String API_IS_REGISTERED = "isRegisteredPlayer";
	private static final String API_SHOW_NUF = "showNewUserFlow";
	private static final String API_SHOW_FEED = "showFeed";
	private static final String API_SHOW_INVITE = "showInvite";
	private static final String API_SHOW_MORE_GAMES = "showMoreGames";
	private static final String API_SHOW_FEEDBACK = "showFeedback";
	private static final String API_SHOW_ADS = "showAds";
	private static final String API_ADD_LOG = "addLog";
	private static final String API_LAUNCH_MARKET = "launchMarket";
	private static final String API_CONTENTS_LOADED = "contentsLoaded";
	private static final String API_CONTENTS_FINISHED = "contentsFinished";
	private static final String API_GAME_STARTED = "gameStarted";
	private static final String API_GAME_OVERED = "gameOvered";
	private static final String API_SYNC_POST_SCORE_ON_FB = "syncPostScoreOnFacebook";
	private static final String API_ASYNC_POST_SCORE_ON_FB = "asyncPostScoreOnFacebook";
	private static final String API_ENABLE_PF_EVENTS = "enablePFEvents";
	private static final String API_DISABLE_PF_EVENTS ="disablePFEvents";
	
	/**
	 * Besides being table keys, API_SUBMIT_SCORE_BY_NAME and API_POST_SCORE_ON_FB_BY_NAME are
	 * passed as the method to submitAsyncCall, so they also become the code of the status event
	 * that later reports the outcome.
	 */
	private static final String API_SHOW_LEADERBOARD_BY_NAME = "showLeaderboardByName";
	private static final String API_SUBMIT_SCORE_BY_NAME = "submitScoreByName";
	private static final String API_POST_SCORE_ON_FB_BY_NAME = "postScoreOnFacebookByName";
	
	private static final String API_SHOW_LEADERBOARD = "showLeaderboard";
	
	/**
	 * Status event codes used by PlatformEventListener.onReceivedEvent, one for each
	 * YGPlatformEvent type it maps.
	 */
	private static final String EVT_ACTIVITY_STARTED = "activityOnStart";
	private static final String EVT_ACTIVITY_STOPPED = "activityOnStop";
	private static final String EVT_ACTIVITY_PAUSED = "activityOnPause";
	private static final String EVT_ACTIVITY_RESUMED ="activityOnResume";
	private static final String EVT_USER_REGISTERED = "userRegistered";
	
	/**
	 * Several functions read the activity through this field rather than through their context
	 * argument, so they depend on createContext having run first; each createContext call replaces
	 * the stored context.
	 */
	private FREContext mfreContext = null;
	public NOMANECore() {}

	@Override
	public void initialize() {}

	@Override
	public void dispose() {}

	/**
	 * arg0 is not read; every call builds a new context, stores it in mfreContext and returns it.
	 */
	@Override
	public FREContext createContext(String arg0) {
		mfreContext = new FREContext() {
			
			@Override
			public void dispose() {}
			
			@Override
			public Map<String, FREFunction> getFunctions() {
				// A new map is built on each call. showLeaderboard and showLeaderboardByName both
				// map to funcShowLeaderboard, which accepts either an index or a name.
				HashMap<String, FREFunction> funcTable = new HashMap<String, FREFunction>();
				funcTable.put(API_SET_APP_DATA, funcSetAppData);
				funcTable.put(API_GET_APP_DATA, funcGetAppData);
				funcTable.put(API_IS_REGISTERED, funcIsRegistered);
				funcTable.put(API_SHOW_LEADERBOARD, funcShowLeaderboard);
				funcTable.put(API_SHOW_NUF, funcShowNewUserFlow);
				funcTable.put(API_SHOW_FEED, funcShowFeed);
				funcTable.put(API_SHOW_INVITE, funcShowInvite);
				funcTable.put(API_SHOW_MORE_GAMES, funcShowMoreGames);
				funcTable.put(API_SHOW_FEEDBACK, funcShowFeedback);
				funcTable.put(API_SHOW_ADS, funcShowAds);
				funcTable.put(API_ADD_LOG, funcAddLog);
				funcTable.put(API_LAUNCH_MARKET, funcLaunchMarket);
				funcTable.put(API_CONTENTS_LOADED, funcContentsLoaded);
				funcTable.put(API_CONTENTS_FINISHED, funcContentsFinished);
				funcTable.put(API_GAME_STARTED, funcGameStarted);
				funcTable.put(API_GAME_OVERED, funcGameOvered);
				funcTable.put(API_SYNC_POST_SCORE_ON_FB, funcSyncPostScoreOnFacebook);
				funcTable.put(API_ASYNC_POST_SCORE_ON_FB, funcAsyncPostScoreOnFacebook);
				funcTable.put(API_ENABLE_PF_EVENTS, funcEnablePFEventListener);
				funcTable.put(API_DISABLE_PF_EVENTS, funcDisablePFEventListener);

                funcTable.put(API_SHOW_LEADERBOARD_BY_NAME, funcShowLeaderboard);
                funcTable.put(API_SUBMIT_SCORE_BY_NAME, funcSubmitScores);
                funcTable.put(API_POST_SCORE_ON_FB_BY_NAME, funcPostScoreOnFacebookByName);

                return funcTable;
			}
		};
		return mfreContext;
	}

	/*======== function definitions region ===========*/
	private FREFunction funcSetAppData = new FREFunction() {
		// Expects params[0] to be an array [key, value] read as strings and stores the pair with
		// YGApplication.setAppState, returning true once stored and false when one of the caught
		// exceptions occurs.
		@Override
		public FREObject call(FREContext context, FREObject[] params) {
			FREObject returnObj = null;
			try {
				//read params
				FREArray freArrayAppData = (FREArray) params[0];
				String key = freArrayAppData.getObjectAt(0).getAsString();
				String value = freArrayAppData.getObjectAt(1).getAsString();
				
				//API
				Activity gameActivity = context.getActivity();
				YGApplication app = (YGApplication)(gameActivity.getApplication());
				app.setAppState(key, value);
				
				returnObj = FREObject.newObject(true);
			} catch (FREWrongThreadException e) {
				// The nested try is needed because newObject itself declares
				// FREWrongThreadException; if it fails here too, returnObj stays null and the
				// caller receives null.
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			} catch (IllegalStateException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			} catch (IllegalArgumentException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			} catch (FRETypeMismatchException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			} catch (FREInvalidObjectException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			}
			return returnObj;
		}
	};
	
	private FREFunction funcGetAppData = new FREFunction() {
		// Reads the key from params[0][0] and returns the stored string. When getAppState yields
		// null, no object is built and null is returned, so a caller sees null for a missing key
		// but false for a caught error.
		@Override
		public FREObject call(FREContext context, FREObject[] params) {
			FREObject returnObj = null;
			try {
				//read params
				FREArray freArrayAppData = (FREArray) params[0];
				String key = freArrayAppData.getObjectAt(0).getAsString();
				
				//API
				Activity gameActivity = context.getActivity();
				YGApplication app = (YGApplication)(gameActivity.getApplication());
				String value = app.getAppState(key);
				if(value != null) {
					returnObj = FREObject.newObject(value);
				}
			} catch (FREWrongThreadException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			} catch (IllegalStateException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			} catch (IllegalArgumentException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			} catch (FRETypeMismatchException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			} catch (FREInvalidObjectException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			}
			return returnObj;
		}
	};
	
	private FREFunction funcIsRegistered = new FREFunction() {
		// Reads no arguments. isRegisteredPlayer returns an int and only values above zero map to
		// true, so 1 gives true while 0 or -1 give false.
		@Override
		public FREObject call(FREContext context, FREObject[] params) {
			FREObject returnObj = null;
			try {
				//API
				Activity gameActivity = context.getActivity();
				YGApplication app = (YGApplication)(gameActivity.getApplication());
				boolean value = (app.isRegisteredPlayer() > 0) ? true : false;
				returnObj = FREObject.newObject(value);
			} catch (FREWrongThreadException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			} catch (IllegalStateException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			} catch (IllegalArgumentException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			}
			return returnObj;
		}
	};
	
	private FREFunction funcShowLeaderboard = new FREFunction() {
		// params[0] is [leaderboard, hideTopMostPanel], where leaderboard may be a row index into
		// the leaderboard metadata, a negative number for the default type, or a leaderboard name
		// string.
		@Override
		public FREObject call(FREContext context, FREObject[] params) {
			FREObject returnObj = null;
			try {
				
				//API
				Activity activity = mfreContext.getActivity();
				YGApplication app = (YGApplication)(activity.getApplication());
				// Each row of leaderboardTypes is read through its LB_TYPE and LB_TYPE_STRING
				// columns, and the name lookup below scans only the first numLeaderboard rows.
				int numLeaderboard = app.getNumLeaderboardType();
                int[][] leaderboardTypes = app.getLeaderboardTypeMetaData();
				
				//read params
				int lbType = -1;
				boolean hideTopMostPanel = false;
				
				FREArray freArrayLeaderboard = (FREArray) params[0];
				FREObject objArg = freArrayLeaderboard.getObjectAt(0);
                if(objArg != null){
                    try{
                        // getAsInt throws for a string argument, which sends control into the
                        // catch below to look the leaderboard up by name. An index past the end of
                        // leaderboardTypes also lands in that catch.
                        int index = objArg.getAsInt();
                        if(index < 0) {
                            lbType = app.getDefaultLeaderboardType();
                        }else {
                            lbType = leaderboardTypes[index][YGApplication.LB_TYPE];
                        }
                    }catch (Exception e){ // not an index, so look the leaderboard up by name
                        // Each candidate is the string resource whose id sits in the row's
                        // LB_TYPE_STRING column, compared ignoring case, so "Weekly" and "weekly"
                        // select the same row; the first matching row wins.
                        String lbName = objArg.getAsString();
                        if(lbName != null){
                            Resources res = app.getResources();
                            for(int i=0; i<numLeaderboard; i++) {
                                String scoreName = res.getString(leaderboardTypes[i][YGApplication.LB_TYPE_STRING]);
                                if(lbName.equalsIgnoreCase(scoreName)){
                                    lbType = leaderboardTypes[i][YGApplication.LB_TYPE];
                                    break;
                                }
                            }
                        }
                    }
                }
				
				// The second element is optional; when it is missing, hideTopMostPanel stays
				// false.
				objArg = freArrayLeaderboard.getObjectAt(1);
				if(objArg != null) {
					hideTopMostPanel = objArg.getAsBool();
				}
				
				// The leaderboard opens on the activity the application reports as its AIR game
				// activity, which is looked up separately from the context's activity used above.
				YGAIRGameActivity gameActivity = (YGAIRGameActivity)app.getAIRGameActivity();
				app.openLeaderboard(gameActivity, lbType, hideTopMostPanel);
				returnObj = FREObject.newObject(true);
			} catch (FREWrongThreadException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			} catch (IllegalStateException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			} catch (IllegalArgumentException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			} catch (FRETypeMismatchException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			} catch (FREInvalidObjectException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			}
			return returnObj;
		}
	};
	
	private FREFunction funcShowNewUserFlow = new FREFunction() {
		// Passes the optional position string from params[0][0] to openUserFlow; without it the
		// position is null. Returns true once openUserFlow returns.
		@Override
		public FREObject call(FREContext context, FREObject[] params) {
			FREObject returnObj = null;
			try {
				
				//read params
				String nufPosition = null;
				
				FREArray freArrayShowNUF = (FREArray) params[0];
				FREObject objArg = freArrayShowNUF.getObjectAt(0);
				if(objArg != null) {
					nufPosition = objArg.getAsString();
				}
				
				//API
				Activity activity = mfreContext.getActivity();
				YGApplication app = (YGApplication)(activity.getApplication());
				YGAIRGameActivity gameActivity = (YGAIRGameActivity)app.getAIRGameActivity();
				app.openUserFlow(gameActivity, nufPosition);
				returnObj = FREObject.newObject(true);
			} catch (FREWrongThreadException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			} catch (IllegalStateException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			} catch (IllegalArgumentException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			} catch (FRETypeMismatchException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			} catch (FREInvalidObjectException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			}
			return returnObj;
		}
	};
	
	private FREFunction funcShowFeed = new FREFunction() {
		// A true first element sends the method showFeeds and false sends hideFeeds. The result is
		// submitRequest's, which is false only when processRequest throws IllegalStateException or
		// IllegalArgumentException.
		@Override
		public FREObject call(FREContext context, FREObject[] params) {
			FREObject returnObj = null;
			try {
				//read params
				FREArray freArrayShowFeed = (FREArray) params[0];
				boolean show = freArrayShowFeed.getObjectAt(0).getAsBool();
				
				//API
				JSONObject jsonParams = new JSONObject();
				if(show) {
					jsonParams.put("method", "showFeeds");
				} else {
					jsonParams.put("method", "hideFeeds");
				}
				boolean value = submitRequest(context, jsonParams);
				returnObj = FREObject.newObject(value);
			} catch (FREWrongThreadException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			} catch (IllegalStateException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			} catch (IllegalArgumentException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			} catch (FRETypeMismatchException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			} catch (FREInvalidObjectException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			} catch (JSONException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			}
			return returnObj;
		}
	};
	
	private FREFunction funcShowInvite = new FREFunction() {
		// Takes no arguments and passes -1 to openInvite together with the activity of the stored
		// context, not the application's AIR game activity.
		@Override
		public FREObject call(FREContext context, FREObject[] params) {
			FREObject returnObj = null;
			try {
				
				//API
				Activity activity = mfreContext.getActivity();
				YGApplication app = (YGApplication)(activity.getApplication());
				app.openInvite(activity, -1);
				returnObj = FREObject.newObject(true);
			} catch (FREWrongThreadException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			} catch (IllegalStateException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			} catch (IllegalArgumentException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			}
			return returnObj;
		}
	};
	
	private FREFunction funcShowMoreGames = new FREFunction() {
		// Sends a request carrying only the method name; params are not read.
		@Override
		public FREObject call(FREContext context, FREObject[] params) {
			FREObject returnObj = null;
			try {
				
				//API
				JSONObject jsonParams = new JSONObject();
				jsonParams.put("method", "showMoreGames");
				boolean value = submitRequest(context, jsonParams);
				returnObj = FREObject.newObject(value);
			} catch (FREWrongThreadException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			} catch (IllegalStateException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			} catch (IllegalArgumentException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			} catch (JSONException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			}
			return returnObj;
		}
	};
	
	private FREFunction funcShowFeedback = new FREFunction() {
		// Sends a request carrying only the method name; params are not read.
		@Override
		public FREObject call(FREContext context, FREObject[] params) {
			FREObject returnObj = null;
			try {
				
				//API
				JSONObject jsonParams = new JSONObject();
				jsonParams.put("method", "showFeedback");
				boolean value = submitRequest(context, jsonParams);
				returnObj = FREObject.newObject(value);
			} catch (FREWrongThreadException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			} catch (IllegalStateException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			} catch (IllegalArgumentException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			} catch (JSONException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			}
			return returnObj;
		}
	};
	
	private FREFunction funcShowAds = new FREFunction() {
		// params[0] is [provider, name]. The provider element is required and read directly, while
		// name is added to the request only when it is present and non-empty.
		@Override
		public FREObject call(FREContext context, FREObject[] params) {
			FREObject returnObj = null;
			try {
				//read params
				String provider = null;
				String name = null;
				
				FREArray freArrayShowAds = (FREArray) params[0];
				FREObject objArg = freArrayShowAds.getObjectAt(0);
				provider = objArg.getAsString();
				objArg = freArrayShowAds.getObjectAt(1);
				if(objArg != null) {
					name = objArg.getAsString();
				}
				
				//API
				JSONObject jsonParams = new JSONObject();
				jsonParams.put("method", "showAds");
				// Request parameters travel as an array of name/value objects, e.g. provider "x"
				// and name "y" give params
				// [{"name":"provider","value":"x"},{"name":"name","value":"y"}].
				JSONArray array = new JSONArray();
				JSONObject methodParam = new JSONObject();
				methodParam.put("name", "provider");
				methodParam.put("value", provider);
				array.put(methodParam);
				if(name != null && name.length() > 0) {
					methodParam = new JSONObject();
					methodParam.put("name", "name");
					methodParam.put("value", name);
					array.put(methodParam);
				}
				jsonParams.put("params", array);
				boolean value = submitRequest(context, jsonParams);
				returnObj = FREObject.newObject(value);
			} catch (FREWrongThreadException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			} catch (FREInvalidObjectException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			} catch (FRETypeMismatchException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			} catch (IllegalStateException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			} catch (IllegalArgumentException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			} catch (JSONException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			}
			return returnObj;
		}
	};
	
	private FREFunction funcAddLog = new FREFunction() {
		// params[0] is [eventName, jsonData]. A missing or empty event name returns false before
		// anything is logged, while jsonData may stay null. Each entry is stamped with
		// System.currentTimeMillis().
		@Override
		public FREObject call(FREContext context, FREObject[] params) {
			FREObject returnObj = null;
			try {
				//read params
				String eventName = null;
				String jsonData = null;
				
				FREArray freArrayAddLog = (FREArray) params[0];
				FREObject objArg = freArrayAddLog.getObjectAt(0);
				if(objArg != null) {
					eventName = objArg.getAsString();
				}
				if(eventName == null || eventName.length() == 0) {
					return FREObject.newObject(false);
				}
				objArg = freArrayAddLog.getObjectAt(1);
				if(objArg != null) {
					jsonData = objArg.getAsString();
				}
				
				//API
				YGLogManager.getInstance().addLog(eventName, jsonData, System.currentTimeMillis());
				returnObj = FREObject.newObject(true);
			} catch (FREWrongThreadException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			} catch (IllegalStateException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			} catch (IllegalArgumentException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			} catch (FRETypeMismatchException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			} catch (FREInvalidObjectException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			}
			return returnObj;
		}
	};
	
	private FREFunction funcLaunchMarket = new FREFunction() {
		// params[0] length selects the layout: [appId], [appId, marketName] or [appId,
		// marketPlace, marketName]. Any other length leaves both strings null.
		@Override
		public FREObject call(FREContext context, FREObject[] params) {
			FREObject returnObj = null;
			try {
				//read params
				int appId = 0;
				String marketName = null;
				String marketPlace = null;
				
				FREArray freArrayLaunchMarket = (FREArray) params[0];
				FREObject objArg = freArrayLaunchMarket.getObjectAt(0);
				if(objArg != null) {
					appId = objArg.getAsInt();
				}
				
				// With two elements the second is the market name, but with three the second is
				// the market place and the third the market name, so element 1 changes meaning
				// with the array length.
				long numArgs = freArrayLaunchMarket.getLength();
				if(numArgs == 2) {
					objArg = freArrayLaunchMarket.getObjectAt(1);
					if(objArg != null) {
						marketName = objArg.getAsString();
					}
				} else if(numArgs == 3) {
					objArg = freArrayLaunchMarket.getObjectAt(1);
					if(objArg != null) {
						marketPlace = objArg.getAsString();
					}
					objArg = freArrayLaunchMarket.getObjectAt(2);
					if(objArg != null) {
						marketName = objArg.getAsString();
					}
				}
				
				//API
				Activity activity = mfreContext.getActivity();
				YGApplication app = (YGApplication)(activity.getApplication());
				YGAIRGameActivity gameActivity = (YGAIRGameActivity)app.getAIRGameActivity();
				// An appId of 0, including the case where the first element is missing, is
				// replaced by the application's own id before launching.
				if(appId == 0) {
					appId = app.getAppId();
				}
				gameActivity.launchMarketPlace(appId, marketName, marketPlace);
				returnObj = FREObject.newObject(true);
			} catch (FREWrongThreadException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			} catch (IllegalStateException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			} catch (IllegalArgumentException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			} catch (FRETypeMismatchException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			} catch (FREInvalidObjectException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			}
			return returnObj;
		}
	};
	
	private FREFunction funcContentsLoaded = new FREFunction() {
		// Reads no arguments and sends only the contentsLoaded method.
		@Override
		public FREObject call(FREContext context, FREObject[] params) {
			FREObject returnObj = null;
			try {
				
				//API
				JSONObject jsonParams = new JSONObject();
				jsonParams.put("method", "contentsLoaded");
				boolean value = submitRequest(context, jsonParams);
				returnObj = FREObject.newObject(value);
			} catch (FREWrongThreadException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			} catch (IllegalStateException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			} catch (IllegalArgumentException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			} catch (JSONException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			}
			return returnObj;
		}
	};
	
	private FREFunction funcContentsFinished = new FREFunction() {
		// Sends a single result parameter whose value is the two-character string "{}", an empty
		// JSON object carried as text rather than as a nested object.
		@Override
		public FREObject call(FREContext context, FREObject[] params) {
			FREObject returnObj = null;
			try {
				
				//API
				JSONObject jsonParams = new JSONObject();
				jsonParams.put("method", "contentsFinished");
				JSONArray array = new JSONArray();
				JSONObject paramResult = new JSONObject();
				paramResult.put("name", "result");
				paramResult.put("value", "{}");
				array.put(paramResult);
				jsonParams.put("params", array);
				boolean value = submitRequest(context, jsonParams);
				returnObj = FREObject.newObject(value);
			} catch (FREWrongThreadException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			} catch (IllegalStateException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			} catch (IllegalArgumentException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			} catch (JSONException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			}
			return returnObj;
		}
	};
	
	private FREFunction funcGameStarted = new FREFunction() {
		// Reads no arguments and sends only the gameStarted method.
		@Override
		public FREObject call(FREContext context, FREObject[] params) {
			FREObject returnObj = null;
			try {
				
				//API
				JSONObject jsonParams = new JSONObject();
				jsonParams.put("method", "gameStarted");
				boolean value = submitRequest(context, jsonParams);
				returnObj = FREObject.newObject(value);
			} catch (FREWrongThreadException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			} catch (IllegalStateException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			} catch (IllegalArgumentException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			} catch (JSONException e) {
				try {
					returnObj = FREObject.newObject(false);
				} catch (FREWrongThreadException e1) {}
			}
			return returnObj;
		}
	};
	
	private FREFunction funcGameOvered = new FREFunction() {
		// A null method makes submitScores send the request synchronously and return a boolean
		// rather than a request id.
		@Override
		public FREObject call(FREContext context, FREObject[] params) {
			return submitScores(context, params, null);
		}
	};

    private FREFunction funcSubmitScores = new FREFunction() {
        // A non-null method makes submitScores start an AsyncRequest and return its request id;
        // the outcome later arrives as a status event whose code is submitScoreByName.
        @Override
        public FREObject call(FREContext context, FREObject[] params) {
            return submitScores(context, params, API_SUBMIT_SCORE_BY_NAME);
        }
    };
	
	private FREFunction funcSyncPostScoreOnFacebook = new FREFunction(){
		// All three post-score functions share postScoreOnFacebook and return a request id from
		// submitAsyncCall. Only the sync and by-name variants add the ui parameter, as decided by
		// the method string passed here.
		@Override
		public FREObject call(FREContext context, FREObject[] params) {
			return postScoreOnFacebook(context, params, API_SYNC_POST_SCORE_ON_FB);
		}
	}; 
	
	private FREFunction funcAsyncPostScoreOnFacebook = new FREFunction() {
		@Override
		public FREObject call(FREContext context, FREObject[] params) {
			return postScoreOnFacebook(context, params, API_ASYNC_POST_SCORE_ON_FB);
		}
	};

    private FREFunction funcPostScoreOnFacebookByName = new FREFunction() {
        @Override
        public FREObject call(FREContext context, FREObject[] params) {
            return postScoreOnFacebook(context, params, API_POST_SCORE_ON_FB_BY_NAME);
        }
    };

	/**
	 * Holds the running listener. Enabling while it is set does nothing, and disabling clears it,
	 * so the enable and disable functions keep at most one listener created through them.
	 */
	private PlatformEventListener mlistenerPFEvents = null;
	private FREFunction funcEnablePFEventListener = new FREFunction() {
		// Returns true whenever a listener is set after the attempt, including when one was
		// already running, and false when construction or start threw one of the caught exceptions
		// before the field could be set.
		@Override
		public FREObject call(FREContext context, FREObject[] params) {
			FREObject returnObj = null;
			
			if(mlistenerPFEvents == null) {
				try {
					//API
					Activity activity = context.getActivity();
					YGApplication app = (YGApplication)(activity.getApplication());
					YGAIRGameActivity gameActivity = (YGAIRGameActivity)app.getAIRGameActivity();
					// The constructor registers the listener with the game activity before the
					// thread starts, so events can be forwarded even before its looper is running.
					mlistenerPFEvents = new PlatformEventListener(context, gameActivity);
					mlistenerPFEvents.start();
				} catch (IllegalStateException e) { 
				} catch (IllegalArgumentException e) {}
			}
			
			boolean value = (mlistenerPFEvents != null) ? true : false;
			try {
				returnObj = FREObject.newObject(value);
			} catch (FREWrongThreadException e) {}
			
			return returnObj;
		}
	};
	
	private FREFunction funcDisablePFEventListener = new FREFunction() {
		// Unregisters and quits the current listener, then clears the field. It returns true,
		// including when no listener was set.
		@Override
		public FREObject call(FREContext context, FREObject[] params) {
			FREObject returnObj = null;
			
			if(mlistenerPFEvents != null) {
				mlistenerPFEvents.stopListening();
				mlistenerPFEvents = null;
			}
			
			boolean value = (mlistenerPFEvents == null) ? true : false;
			try {
				returnObj = FREObject.newObject(value);
			} catch (FREWrongThreadException e) {}
			
			return returnObj;
		}
	};
	
	/*======== PRIVATE FUNCTIONS =============*/
	private boolean submitRequest(YGAIRGameActivity gameActivity, JSONObject jsonParams, Object requester) {
		// The request goes to processRequest with this extension as requester when requester is
		// null, otherwise with the given object; AsyncRequest passes itself so it receives the
		// WSRequest callbacks. true means only that processRequest returned without throwing, not
		// that the request succeeded.
		boolean value;
		if(requester == null){
			try { 
				gameActivity.processRequest(this, jsonParams);
				value = true;
			} catch (IllegalStateException e) {
				value = false;
			} catch (IllegalArgumentException e) {
				value = false;
			}
		} else {
			try { 
				gameActivity.processRequest(requester, jsonParams);
				value = true;
			} catch (IllegalStateException e) {
				value = false;
			} catch (IllegalArgumentException e) {
				value = false;
			}
		}
		return value;
	}
	
	/**
	 * Finds the application's AIR game activity through the context's activity. The two-argument
	 * overload below passes a null requester, which makes this extension the requester.
	 */
	private boolean submitRequest(FREContext context, JSONObject jsonParams, Object requester) {
		Activity activity = context.getActivity();
		YGApplication app = (YGApplication)(activity.getApplication());
		YGAIRGameActivity gameActivity = (YGAIRGameActivity)app.getAIRGameActivity();
		return submitRequest(gameActivity, jsonParams, requester);
	}
	
	private boolean submitRequest(FREContext context, JSONObject jsonParams) {
		return submitRequest(context, jsonParams, null);
	}
	
	/**
	 * Returns the new request id right after starting the thread, before any result exists. The
	 * outcome arrives later as a status event carrying the same id. Returns null when the
	 * application has no game activity or the request cannot be started.
	 */
	private String submitAsyncCall(FREContext context, String method, Object params) {
		String value;
		// A random UUID gives each call a distinct id that the ActionScript side can match against
		// the requestId field of the later status event.
		String requestId = UUID.randomUUID().toString();
		try {
			Activity activity = context.getActivity();
			YGApplication app = (YGApplication)(activity.getApplication());
			YGAIRGameActivity gameActivity = (YGAIRGameActivity)app.getAIRGameActivity();
			if (gameActivity == null) {
				value = null;
			}
			else {
				AsyncRequest task = new AsyncRequest(context, gameActivity, requestId,
						method, params);
				task.start();
				value = requestId;
			}
		} catch (Exception e) {
			value = null;
		}
		return value;
	}
	
	/**
	 * Runs one request per thread. run prepares a looper, submits the request with this object as
	 * requester and loops until receivedResponse or receivedError dispatches the status event and
	 * quits that looper. Its mfreContext shadows the outer field and holds the context given to
	 * submitAsyncCall, so the event goes to the context that made the call.
	 */
	private class AsyncRequest extends Thread implements WSRequest.IWSRequestCallback {
		private FREContext mfreContext;
		private String mRequestId;
		private String mMethod;
		private Object mParams;
		private Looper mLooper = null;
		private YGAIRGameActivity mGameActivity = null;

		public AsyncRequest(FREContext context, YGAIRGameActivity gameActivity, String requestId, String method, Object params) {
			mfreContext = context;
			mRequestId = requestId;
			mMethod = method;
			mParams = params;
			mGameActivity = gameActivity;
		}
		
		public void run() {
			// Keep the thread alive until a response or an error quits the looper
			Looper.prepare();
			// Stored before the request is submitted so that either callback has this thread's
			// looper to quit.
			mLooper = Looper.myLooper();
			
			// This object is passed as requester because it implements the WSRequest callback.
			submitRequest(mGameActivity, (JSONObject) mParams, this);
			Looper.loop();
		}

		@Override
		public void receivedResponse(WSRequest request) {
			// A success payload always carries STATUS_OK and an empty message, e.g.
			// {"method":"asyncPostScoreOnFacebook","requestId":"…","statusCode":STATUS_OK,"message":""},
			// and falls back to "{}" if building the JSON throws.
			String value = "{}";
			JSONObject jsonData = new JSONObject();
			try {
				jsonData.put("method", mMethod);
				jsonData.put("requestId", mRequestId);
				jsonData.put("statusCode", WSRequest.STATUS_OK);
				jsonData.put("message","");
				value = jsonData.toString();
			} catch (JSONException e) {}
			
			mfreContext.dispatchStatusEventAsync(mMethod, value);
			mLooper.quit();
		}

		@Override
		public void receivedError(WSRequest request) {
			// For STATUS_SERVER_ERROR the result is parsed as JSON. An "error" object with code 5
			// yields status 10005 and its message, while a body without "error" yields 19999 and
			// "Unknown error". Any other status keeps its own code with the message "Server
			// error".
			int statusCode = request.getResultStatusCode();
			String statusMessage = "";
			if(statusCode == WSRequest.STATUS_SERVER_ERROR) {
				try {
					String jsonString = (String)request.getResult();
					JSONObject jsonError = new JSONObject(jsonString);
					JSONObject jsonErrorDetail = jsonError.optJSONObject("error");
					if(jsonErrorDetail == null) {
						statusCode = 19999;
						statusMessage = "Unknown error";
					} else {
						statusCode = 10000 + jsonErrorDetail.getInt("code");
						statusMessage = jsonErrorDetail.getString("message");
					}
					
				} catch (JSONException e) {
					// A body that is not JSON keeps STATUS_SERVER_ERROR with an empty message. If
					// code parses but message is missing, the status is already offset by 10000
					// and the message stays empty.
					e.printStackTrace();
				}
			} else {
				statusMessage = "Server error";
			}
			
			String value = "{}";
			JSONObject jsonData = new JSONObject();
			try {
				jsonData.put("method", mMethod);
				jsonData.put("requestId", mRequestId);
				jsonData.put("statusCode", statusCode);
				jsonData.put("message", statusMessage);
				value = jsonData.toString();
			} catch (JSONException e) {}
			
			// The event code is the method name given to submitAsyncCall, so each score API
			// reports on its own code; quitting the looper then ends run and the thread.
			mfreContext.dispatchStatusEventAsync(mMethod, value);
			mLooper.quit();
		}
	};
	
	/**
	 * The thread only keeps a looper alive, and nothing in this class posts work to it. Events
	 * reach onReceivedEvent through the registration made in the constructor and are forwarded as
	 * status events on the stored context.
	 */
	private class PlatformEventListener extends Thread implements YGPlatformEventListener {
		private FREContext mfreContext;
		private YGAIRGameActivity mGameActivity = null;
		/**
		 * Both fields are volatile because run writes mLooper on this thread while stopListening
		 * reads it and sets mStopped from the caller's thread.
		 */
		private volatile Looper mLooper = null;
		/** Set by stopListening, so a thread that only runs afterwards does not loop. */
		private volatile boolean mStopped = false;
		
		public PlatformEventListener(FREContext context, YGAIRGameActivity gameActivity) {
			mfreContext = context;
			mGameActivity = gameActivity;
			mGameActivity.setYGPlatformEventListener(this);
		}
		
		public void run() {
			// Keep the thread alive until listening stops
			Looper.prepare();
			mLooper = Looper.myLooper();
			// If stopListening ran before mLooper was stored, it had no looper to quit, and this
			// flag is what keeps the thread from looping forever.
			if(!mStopped) {
				Looper.loop();
			}
		}
		
		public void stopListening() {
			// Unregisters first so no further events are forwarded, then sets the flag and quits
			// the looper if run has already created one.
			mGameActivity.setYGPlatformEventListener(null);
			mStopped = true;
			
			// Quit this listener's own looper, not the caller's
			Looper looper = mLooper;
			if(looper != null) {
				looper.quit();
			}
		}
		
		@Override
		public void onReceivedEvent(YGPlatformEvent e) {
			String value = "{}";
			JSONObject jsonData = new JSONObject();
			// A type matching no case leaves eventType empty, and the event is still dispatched
			// with code "" and payload {"eventType":""}.
			String eventType = "";
			try {
				int type = e.getType();
				switch (type) {
				case YGPlatformEvent.PF_EVENT_ACTIVITY_STARTED:
					eventType = EVT_ACTIVITY_STARTED;
					break;
				case YGPlatformEvent.PF_EVENT_ACTIVITY_STOPPED:
					eventType = EVT_ACTIVITY_STOPPED;
					break;
				case YGPlatformEvent.PF_EVENT_ACTIVITY_PAUSED:
					eventType = EVT_ACTIVITY_PAUSED;
					break;
				case YGPlatformEvent.PF_EVENT_ACTIVITY_RESUMED:
					eventType = EVT_ACTIVITY_RESUMED;
					break;
				case YGPlatformEvent.PF_EVENT_USER_REGISTERED:
					eventType = EVT_USER_REGISTERED;
					break;
				}
				jsonData.put("eventType", eventType);
				value = jsonData.toString();
			} catch (JSONException e1) {}
			// The event code equals the eventType string that is also inside the JSON payload.
			mfreContext.dispatchStatusEventAsync(eventType, value);
		}
	}
	
	/**
	 * params[0] must hold a nested array whose first element is [score id or row index, score,
	 * optional image info]; only that first entry is read. On success the caller receives the
	 * request id string, while the error paths return false, so callers must handle both types.
	 */
	public FREObject postScoreOnFacebook(FREContext context, FREObject[] params, String method) {
		FREObject returnObj = null;
		try {
			//read params
			String scoreId = null;
			int score = 0;
			String imageInfo = null;
			
			//API
			Activity activity = mfreContext.getActivity();
			YGApplication app = (YGApplication)(activity.getApplication());
			int[][] leaderboardTypes = app.getLeaderboardTypeMetaData();
			Resources res = app.getResources();
			FREArray params0 = (FREArray) params[0];
			FREArray param = (FREArray) params0.getObjectAt(0);
            try{
                // An int is taken as a row index and turned into that row's LB_TYPE_STRING
                // resource text. Otherwise the argument is read as a string, and if neither works
                // scoreId stays null and the IllegalArgumentException below makes the call return
                // false.
                int scoreIndex = param.getObjectAt(0).getAsInt();
                scoreId = res.getString(leaderboardTypes[scoreIndex][YGApplication.LB_TYPE_STRING]);
            }catch (Exception e){
                try{
                    scoreId = param.getObjectAt(0).getAsString();
                }catch (Exception e1){}
            }
            if(scoreId == null) throw new IllegalArgumentException();
			score = param.getObjectAt(1).getAsInt();
			FREObject objArg = param.getObjectAt(2);
			if(objArg != null) {
				imageInfo = objArg.getAsString();
			}
			
			// With id "best", score 120 and no image, the request params become
			// [{"name":"type","value":"score"},{"name":"params","value":"[{\"type\":\"best\",\"score\":120}]"}],
			// since the score entry is wrapped in an array and sent as text.
			JSONObject params0data = new JSONObject();
			params0data.put("type", scoreId);
			params0data.put("score", score);
			// The picture field is added only for a non-empty image info string.
			if(imageInfo != null && imageInfo.length() > 0) {
				params0data.put("picture", imageInfo);
			}
			
			JSONArray params0Array = new JSONArray();
			params0Array.put(params0data);
			
			JSONArray postScoreParams = new JSONArray();
			JSONObject postScoreParam = new JSONObject();
			postScoreParam.put("name", "type");
			postScoreParam.put("value", "score");
			postScoreParams.put(postScoreParam);
			
			postScoreParam = new JSONObject();
			postScoreParam.put("name", "params");
			postScoreParam.put("value", params0Array.toString());
			postScoreParams.put(postScoreParam);
			
			// Only the sync and by-name methods add ui=true. The same method string also becomes
			// the status event code through submitAsyncCall.
			if(API_SYNC_POST_SCORE_ON_FB.equalsIgnoreCase(method) ||
               API_POST_SCORE_ON_FB_BY_NAME.equalsIgnoreCase(method)) {
				postScoreParam = new JSONObject();
				postScoreParam.put("name", "ui");
				postScoreParam.put("value", true);
				postScoreParams.put(postScoreParam);
			}
			JSONObject jsonParams = new JSONObject();
			jsonParams.put("method", "postOnFacebook");
			jsonParams.put("params", postScoreParams);
			String value = submitAsyncCall(context, method, jsonParams);
			returnObj = FREObject.newObject(value);
		} catch (FREWrongThreadException e) {
			try {
				returnObj = FREObject.newObject(false);
			} catch (FREWrongThreadException e1) {}
		} catch (IllegalStateException e) {
			try {
				returnObj = FREObject.newObject(false);
			} catch (FREWrongThreadException e1) {}
		} catch (IllegalArgumentException e) {
			try {
				returnObj = FREObject.newObject(false);
			} catch (FREWrongThreadException e1) {}
		} catch (FRETypeMismatchException e) {
			try {
				returnObj = FREObject.newObject(false);
			} catch (FREWrongThreadException e1) {}
		} catch (FREInvalidObjectException e) {
			try {
				returnObj = FREObject.newObject(false);
			} catch (FREWrongThreadException e1) {}
		} catch (JSONException e) {
			try {
				returnObj = FREObject.newObject(false);
			} catch (FREWrongThreadException e1) {}
		}
		return returnObj;
	}

    /**
     * Builds one gameOvered request from every [score id or row index, value] pair in params[0].
     * For example, [[0, 120], ["weekly", 30]] with row 0 named "best" gives a scores value of
     * {"best":120,"weekly":30}. An empty params[0] sends an empty scores object.
     */
    private FREObject submitScores(FREContext context, FREObject[] params, String method) {
        FREObject returnObj = null;
        try {
			Activity activity = mfreContext.getActivity();
			YGApplication app = (YGApplication)(activity.getApplication());
			int[][] leaderboardTypes = app.getLeaderboardTypeMetaData();
			Resources res = app.getResources();
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("method", "gameOvered");
            JSONArray array = new JSONArray();
            FREArray params0 = (FREArray) params[0];
            String scoreId = null;
            JSONObject paramResult = new JSONObject();
            long numResult = params0.getLength();
            for(long i = 0; i < numResult; i++) {
                FREArray param = (FREArray) params0.getObjectAt(i);
                // Reset for each entry so a failed lookup cannot reuse the previous entry's id.
                // One entry that resolves to no id fails the whole submission with false.
                scoreId = null;
                if(param != null) {
                    try{
                        int scoreIndex = param.getObjectAt(0).getAsInt();
                        scoreId = res.getString(leaderboardTypes[scoreIndex][YGApplication.LB_TYPE_STRING]);
                    }catch (Exception e){
                        try{
                            scoreId = param.getObjectAt(0).getAsString();
                        }catch (Exception e1){}
                    }
                }
                if(scoreId == null) throw new IllegalArgumentException();
                int scoreValue = param.getObjectAt(1).getAsInt();
                // A repeated score id overwrites the earlier value, so only the last value for
                // that id is sent.
                paramResult.put(scoreId, scoreValue);
            }

            JSONObject paramIter = new JSONObject();
            paramIter.put("name", "scores");
            // The scores object is sent as a string value, like the other name/value request
            // parameters.
            paramIter.put("value", paramResult.toString());
            array.put(paramIter);
            jsonParams.put("params", array);
            // null selects the synchronous boolean path used by gameOvered, and a method name
            // selects the asynchronous path that returns a request id, as used by
            // submitScoreByName.
            if(method == null){
                boolean value = submitRequest(context, jsonParams);
                returnObj = FREObject.newObject(value);
            }else {
                String value = submitAsyncCall(context, method, jsonParams);
                returnObj = FREObject.newObject(value);
            }
        } catch (FREWrongThreadException e) {
            try {
                returnObj = FREObject.newObject(false);
            } catch (FREWrongThreadException e1) {}
        } catch (IllegalStateException e) {
            try {
                returnObj = FREObject.newObject(false);
            } catch (FREWrongThreadException e1) {}
        } catch (IllegalArgumentException e) {
            try {
                returnObj = FREObject.newObject(false);
            } catch (FREWrongThreadException e1) {}
        } catch (JSONException e) {
            try {
                returnObj = FREObject.newObject(false);
            } catch (FREWrongThreadException e1) {}
        } catch (FRETypeMismatchException e) {
            try {
                returnObj = FREObject.newObject(false);
            } catch (FREWrongThreadException e1) {}
        } catch (FREInvalidObjectException e) {
            try {
                returnObj = FREObject.newObject(false);
            } catch (FREWrongThreadException e1) {}
        }
        return returnObj;
    }
}
