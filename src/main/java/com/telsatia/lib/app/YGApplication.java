package com.telsatia.lib.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.telsatia.lib.R;
import com.telsatia.lib.auth.facebook.FBSession;
import com.telsatia.lib.database.ImageCache;
import com.telsatia.lib.database.LeaderboardCacheUpdateService;
import com.telsatia.lib.database.YGDatabaseHelper;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.manager.YGPlatformEventManager;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.model.Score;
import com.telsatia.lib.service.YGLocalTokenBroadcaster;
import com.telsatia.lib.widget.YGErrorDialog;
import com.telsatia.lib.ws.model.ActionObject;
import com.telsatia.lib.ws.model.AppActionObject;
import com.telsatia.lib.ws.model.AppProfileObject;
import com.telsatia.lib.ws.model.LeaderboardActionObject;
import com.telsatia.lib.ws.model.MarketActionObject;
import com.telsatia.lib.ws.model.MarketObject;
import com.telsatia.lib.ws.model.UrlActionObject;
import com.telsatia.lib.ws.model.UserActionObject;
import com.telsatia.lib.ws.request.WSRequest;
import com.telsatia.lib.ws.request.WSRequestFactory;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class YGApplication.
 */
public abstract class YGApplication extends Application  {
	
	/******* const value **********/
	public static final String PF_VER = "0.4.3";
	public static final String META_MARKET_PLACE = "com.telsatia.pkginfo.market.type";

	public static final int REG_NONE	= 0;
	/**
	 * Bit flags combined by isRegisteredPlayer(). REG_GUEST is the sign bit, so as an int it is
	 * negative, and any test like "<= 0" or "> 0" groups a guest with unregistered players.
	 */
	public static final int REG_GUEST	= 0x80000000;
	public static final int REG_EMAIL	= 0x01;
	public static final int REG_FB		= 0x02;
	public static final int REG_GG		= 0x04;

	/**
	 * Column indexes into each row of getLeaderboardTypeMetaData(), so every row holds 8 ints,
	 * LB_TYPE through LB_NAME.
	 */
	public static final int LB_TYPE				= 0;
	public static final int LB_TYPE_STRING		= 1;
	public static final int LB_BUTTON			= 2;
	public static final int LB_FEED_MY_RANK		= 3;	
	public static final int LB_FEED_G1			= 4;
	public static final int LB_BUTTON_IMG_DEFAULT	= 5;
	public static final int LB_BUTTON_IMG_SELECTED	= 6;
	public static final int LB_NAME				= 7;
	
	public static final String INFO_YOINK_ID		= "YoinkId";
	public static final String INFO_YOINK_TOKEN		= "YoinkToken";
	public static final String INFO_APP_ID			= "AppId";
	public static final String INFO_NICKNAME		= "Nickname";
	
	public static final String ACTION_REQUEST_PLAYER_INFO	= "com.telsatia.lib.intent.action.REQUEST_PLAYER_INFO";
	public static final String ACTION_UPDATE_PLAYER_INFO	= "com.telsatia.lib.intent.action.UPDATE_PLAYER_INFO";
	public static final String ACTION_UPDATE_LOCAL_TOKEN	= "com.telsatia.lib.intent.action.UPDATE_LOCAL_TOKEN";
	
	
	/******* attributes **********/
	/** The Request. */
	private WSRequestFactory mRequestFactory = null;

	private ImageCache mImageCache = null;
	
	private YGPlatformEventManager mmgrPFEvents = null; //미리 인스턴스를 생성해두고 내부처리 용으로 사용	
	
	// Player Information
	protected Player mPlayer = null;
	protected HashMap<Integer,Player> mG1Players= new HashMap<Integer, Player>();
	
	// The Preferences object
	protected Preferences mPrefs = null;
	private YGBaseActivity mBaseActivity = null;

	private YGDatabaseHelper mDatabaseHelper = null;
	private int mImageCacheMaxSize = 2000000;
	private boolean mLaunched = false;
	
	private YGAIRAppActivity mAIRActivity=null;
	
	//review prompt status: -1 never prompt again, 0~ counts up to this interval
	private int mAppReviewPromptInterval = 4;
	
	private boolean mPaid = false;

	String mAppVersion=null;
	
	private static final String TOKEN_FB_REGISTERED = "|fb|";
	private static final String TOKEN_GG_REGISTERED = "|goog|";
	private static final String TOKEN_EMAIL_REGISTERED = "|email|";
	private static final String TOKEN_NOT_REGISTERED = "|guest|";
	
	
	/**
	 * On create.
	 */
	@Override
	public void onCreate() {
		super.onCreate();		
		
		// Create Request Factories
		mRequestFactory = new WSRequestFactory(this);
		mRequestFactory.init();	
		
		// Create ImageCache		
		mImageCache = new ImageCache(this, "external_images", mImageCacheMaxSize);
		mImageCache.open();
		
		// Create FBSession.
		FBSession.createInstance(this);

		// Create Log manager
		YGLogManager.createInstance(this);
		
		// Create PFEventManager instance
		mmgrPFEvents = new YGPlatformEventManager();
		
		// Initialize players
		initPlayers();
	}
	
	/**
	 * On terminate.
	 */
	@Override
	public void onTerminate() {
		super.onTerminate();
		
		// Clear resources
		if( mDatabaseHelper != null )
			mDatabaseHelper.close();
		
		// After termination, getPFEventManager() returns null.
		mmgrPFEvents = null;
	}

    public void markLaunched() {
        mLaunched = true;
    }

    public boolean isLaunched() {
        return mLaunched;
    }

	/**
	 * On low memory.
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	/**
	 * Inits the players.
	 */
	private void initPlayers() {
		
		// Get player from preference
		mPlayer = getPlayer();

		// If player is not yet registered.
		if( isRegisteredPlayer() <= 0 ) {
			// Send a "request update" message.
			Intent intent = new Intent(ACTION_REQUEST_PLAYER_INFO);
			// This is reached for REG_NONE and also for REG_GUEST, because the guest flag makes
			// the value negative.
			intent.putExtra(INFO_APP_ID, getAppId());
			sendBroadcast(intent);
		}
		
		// Each leaderboard type gets a placeholder rank-1 player with id 0 and score 0. It is
		// keyed by the row's LB_TYPE value, so getGlobalRank1Player() returns non-null for known
		// types before any real data arrives. getLeaderboardTypeMetaData() must return at least
		// getNumLeaderboardType() rows, or the loop indexes past the array. With the default count
		// of 0 nothing is added.
		int nLeaderboardCount = getNumLeaderboardType();
		int[][] leaderboardMeta = getLeaderboardTypeMetaData();
		
		for( int i=0; i<nLeaderboardCount; i++ ) {
			Player rank1Player = new Player();
			rank1Player.setYoinkId(0);
			rank1Player.setNickname("Nobody");
			rank1Player.setFirstName("Unknown");
			rank1Player.setLastName("Name");					

			Score rank1Score = new Score();
			rank1Score.setYoinkId(0);
			rank1Score.setScoreType(1);
			rank1Score.setScore(0L);
			
			rank1Player.setScore(rank1Score);			
			mG1Players.put(leaderboardMeta[i][LB_TYPE], rank1Player);			
		}

		// Send a request to update local token.
		if( isRegisteredPlayer() == YGApplication.REG_NONE) {
			// Only REG_NONE reaches here, which covers a UUID token and a token with no marker.
			// Guests are left out here, unlike the request above.
			String strToken = getPreferences().getYoinkToken();
			
			YGLocalTokenBroadcaster tokenBroadcaster = new YGLocalTokenBroadcaster(this, strToken);
			tokenBroadcaster.start();			
		}
	}

	/**
	 * Gets the player.
	 * 
	 * @return the player
	 */
	public Player getPlayer() {
		
		mPlayer = getPreferences().loadPlayer();
		if( mPlayer == null )
			mPlayer = new Player();
		return mPlayer;
	}

	/**
	 * Decodes the stored token into REG_* bits. A token that parses as a UUID gives REG_NONE. One
	 * containing "|guest|" gives REG_GUEST alone, whatever other markers it has. Otherwise each of
	 * "|fb|", "|goog|" and "|email|" adds its bit, so a token with both "|fb|" and "|email|" gives
	 * REG_FB | REG_EMAIL = 0x03. A null token, or one with no marker, also gives REG_NONE.
	 */
	public int isRegisteredPlayer() {
		int nReg = REG_NONE;
		
		String strId = getPreferences().getYoinkToken();
		if(strId != null) {
			
			try {
				UUID uuid = UUID.fromString(strId);
				if(uuid != null) {
					return nReg;
				}
			}catch (IllegalArgumentException e) {
				
			}

			if( strId.contains(TOKEN_NOT_REGISTERED) ) {
				nReg = REG_GUEST;
			}
			else {
				if( strId.contains(TOKEN_FB_REGISTERED) ) {
					nReg |= REG_FB;
				}

				if( strId.contains(TOKEN_GG_REGISTERED) ) {
					nReg |= REG_GG;
				}

				if( strId.contains(TOKEN_EMAIL_REGISTERED) ) {
					nReg |= REG_EMAIL;
				}
			}
		}
		
		return nReg;
	}
	
	public Player getGlobalRank1Player(int nLeaderboardType) {
		
		return mG1Players.get(nLeaderboardType);
	}
	
	/**
	 * Gets the preferences.
	 * 
	 * @return the preferences
	 */
	public final Preferences getPreferences() {
		// Builds a new Preferences on every call and stores it in mPrefs. Methods that read mPrefs
		// directly see the instance from the latest call. onCreate reaches this through
		// initPlayers, so mPrefs is set once startup has run.
		mPrefs =  new Preferences(this);
		return mPrefs;
	}
	
	protected final YGDatabaseHelper getDatabaseHelper() {
		
		// The helper is created by whichever database accessor runs first and is then shared by
		// all three. onTerminate closes it.
		if( mDatabaseHelper == null ) {
			mDatabaseHelper = new YGDatabaseHelper(getApplicationContext());
		}
		return mDatabaseHelper;
	}
	
	public final SQLiteDatabase getWritableDatabase() {
		
		if( mDatabaseHelper == null ) {
			mDatabaseHelper = new YGDatabaseHelper(getApplicationContext());
		}
		return mDatabaseHelper.getWritableDatabase();
	}
	
	public final SQLiteDatabase getReadableDatabase() {

		if( mDatabaseHelper == null ) {
			mDatabaseHelper = new YGDatabaseHelper(getApplicationContext());
		}
		return mDatabaseHelper.getReadableDatabase();
	}
	/**
	 * Gets the request factory.
	 * 
	 * @return the request factory
	 */
	public WSRequestFactory getRequestFactory() {
		return mRequestFactory;
	}

	/**
	 * Gets the image cache.
	 * 
	 * @return the image cache
	 */
	public final ImageCache getImageCache() {
		return mImageCache;
	}
	
	/**
	 * Gets PFEventManager
	 * @return
	 */
	public final YGPlatformEventManager getPFEventManager() {
		return mmgrPFEvents;
	}
	
	/**
	 * Gets the FB session.
	 * 
	 * @return the fB session
	 */
	public FBSession getFBSession() {
		return FBSession.getInstance();
	}
	
	/**
	 * Gets the activity type that is first called during the app launch.
	 * 
	 * @return the launcher activity class
	 */
	public Class<?> getLauncherActitityClass() {
		return YGBaseActivity.class;
	}

	/**
	 * Sets the instance of YGBaseActivity.
	 * 
	 * @param activity
	 */
	public void setBaseActivity(YGBaseActivity activity) {
		if(activity == null)
			throw new IllegalArgumentException("The argument 'activity' cannot be null");
		mBaseActivity = activity;
	}

	/**
	 * Gets the instance of YGBaseActivity.
	 * @return
	 */
	public final YGBaseActivity getBaseActivity() {
		if(mBaseActivity == null) {
		}
		// May return null until setBaseActivity() has been called.
		return mBaseActivity;
	}
	
	public void setAIRGameActivity(YGAIRAppActivity activity) {		
		mAIRActivity = activity;
	}
	
	public YGAIRAppActivity getAIRGameActivity() {
		return mAIRActivity;
	}
	
	/**
	 * Gets the activity type for the base.
	 * @return
	 */
	protected Class<?> getBaseActitityClass() {
		return YGBaseActivity.class;
	}

	/**
	 * Gets the activity type that is first called during the game launch.
	 * @return
	 */
	abstract public Class<?> getGameActitityClass();
	
	/**
	 * Gets the activity type of the def user flow
	 * @return
	 */
	public Class<?> getUserFlowActitityClass() {
		return YGNativeUserFlowActivity.class;
	}

	/**
	 * Resets base activity explicitly. This will make a new task. 
	 */
	public void resetBaseActivity() {
		// Start the base activity in a new task.
		Intent baseIntent = new Intent(this, getBaseActitityClass());
		// Starting an activity from the Application context requires FLAG_ACTIVITY_NEW_TASK. This
		// also places the base activity in a new task.
		baseIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(baseIntent);
	}

	/**
	 * Gets the app name.
	 * 
	 * @return the app name
	 */
	public String getAppName() {
		int id = getResources().getIdentifier("app_name", "string", getPackageName());

		String strAppName = null;
		try {
			strAppName = getResources().getString(id);
		} catch(Resources.NotFoundException e) {
			
		}
		return strAppName;
	}

	/**
	 * Gets the app tag.
	 * 
	 * @return the app tag
	 */
	public String getAppTag() {
		int id = getResources().getIdentifier("app_tag", "string", getPackageName());

		String strAppTag = null;
		try {
			strAppTag = getResources().getString(id);
		} catch(Resources.NotFoundException e) {
			
		}
		return strAppTag;
	}	
	
	/**
	 * Gets the App id.
	 * 
	 * @return the app id
	 */
	public int getAppId() {
		// A missing resource gives id 0, getString(0) throws NotFoundException, and the result
		// falls back to 0. A non-numeric app_id string makes parseInt throw NumberFormatException.
		int id = getResources().getIdentifier("app_id", "string", getPackageName());
		
		String strAppId ="0"; 		
		try {
			strAppId = getResources().getString(id);
		} catch(Resources.NotFoundException e) {			
		}		
		return Integer.parseInt(strAppId);
	}
	
	/**
	 * Gets the marketplace type associated with this build (goog, amzn, etc)
	 * @return
	 */
	public String getTargetMarketplace() {		
		// Reads META_MARKET_PLACE from the application meta-data. When the entry is absent, "goog"
		// is returned, so callers never get null.
		String strMarket = null;
    	PackageManager pm = getPackageManager();
    	ApplicationInfo ai;
    	try {
			ai = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			if( ai!=null && ai.metaData!=null) {
				strMarket = ai.metaData.getString(META_MARKET_PLACE);
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
    	
    	//default
    	if(strMarket==null)
    		strMarket="goog";
		return strMarket;
	}

	/**
	 * Gets ad mob id.
	 * 
	 * @return the ad mob id
	 */
	public String getAdMobId() {
		int id = getResources().getIdentifier("admob_id", "string", getPackageName());

		String strAdMobId = "";
		try {
			strAdMobId = getResources().getString(id);
		} catch(Resources.NotFoundException e) {
			
		}
		return strAdMobId;
	}

	/**
	 * Gets device id.
	 * 
	 * @return the device id
	 */
	public String getDeviceId_2 (){
	    TelephonyManager teleMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	    // When no TelephonyManager is available, this throws IllegalArgumentException rather than
	    // returning null.
	    if( teleMgr == null ) {
	        throw new IllegalArgumentException("The given context cannot find the Telephony Manager");
	    }
	    return teleMgr.getDeviceId();	   
	}
	/**
	 * Gets the android id.
	 * 
	 * @return the android id
	 */
	public String getAndroidId() {			
		return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); 
	}
	
	/**
	 * Gets the phone number.
	 * 
	 * @return the phone number
	 */
	public final String getPhoneNumber (){
	    TelephonyManager teleMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	    if( teleMgr == null ) {
	        throw new IllegalArgumentException("The given context cannot find the Telephony Manager");
	    }
	    return teleMgr.getLine1Number();	   
	}
	
	/**
	 * Gets the string value for the default feed.
	 * 
	 * @return the default feed resource id
	 */
	public int getDefaultFeedsResId() {
		
		return getResources().getIdentifier("default_feed", "raw", getPackageName());
	}

	/**
	 * Gets the string value for the default leaderboard.
	 * 
	 * @return the default leaderboard resource id
	 */
	public int getDefaultLeaderboardResId() {
	
		return getResources().getIdentifier("default_leaderboard_score", "raw", getPackageName());
	}
	
	/**
	 * Gets the string value for the default app config option file.
	 * 
	 * @return the default app config option resource id
	 */
	public int getDefaultAppConfigResId() {

		return getResources().getIdentifier("default_app_config", "raw", getPackageName());
	}
	
	/**
	 * Gets the CB app id.
	 * 
	 * @return the CB app id
	 */
	public String getCBAppId() {

		//resource $[cb_app_id] or $[cb_app_id_<market>]
		String strMarketPlace = getTargetMarketplace();

		// The resource name depends on the marketplace. "goog" (any case) uses "cb_app_id", and
		// "amzn" uses "cb_app_id_amzn". If that name is not defined, "cb_app_id" is used instead.
		// If that is missing too, the result is "".
		StringBuilder strBuildResName=new StringBuilder("cb_app_id"); 
		if(!strMarketPlace.equalsIgnoreCase("goog")) {
			strBuildResName.append("_");
			strBuildResName.append(strMarketPlace);
		}
		
		int id=getResources().getIdentifier(strBuildResName.toString(), "string", getPackageName());
		//should not happen - though protect against
		if(id==0)
			id = getResources().getIdentifier("cb_app_id", "string", getPackageName());
					
		
		String strCBAppId =""; 
		try {
			strCBAppId = getResources().getString(id);
		} catch(Resources.NotFoundException e) {
		}		
		return strCBAppId;
	}

	/**
	 * Gets the CB app signature.
	 * 
	 * @return the CB app signature
	 */
	public String getCBAppSignature() {
		
		//resource $[cb_app_sig] or $[cb_app_sig_<market>]
		String strMarketPlace = getTargetMarketplace();
		
		
		// Same naming rule as getCBAppId, built on "cb_app_sig".
		StringBuilder strBuildResName=new StringBuilder("cb_app_sig"); 
		if(!strMarketPlace.equalsIgnoreCase("goog")) {
			strBuildResName.append("_");
			strBuildResName.append(strMarketPlace);
		}
		
		int id=getResources().getIdentifier(strBuildResName.toString(), "string", getPackageName());
		//should not happen - though protect against
		if(id==0)
			id = getResources().getIdentifier("cb_app_sig", "string", getPackageName());
	
		String strCBAppSig =""; 
		try {
			strCBAppSig = getResources().getString(id);
		} catch(Resources.NotFoundException e) {
			
		}
		return strCBAppSig;
	}
	
	/**
	 * Whether or not app review prompt should be prompted,
	 * i.e. if we reach the interval or not
	 * 
	 * @return
	 */
	public boolean shouldPromptAppReview() {
		
		boolean bPromptToReview = false;
		
		String strMarketPlace = getTargetMarketplace();
		if(!"amzn".equalsIgnoreCase(strMarketPlace)) {
			Preferences pref = getPreferences();
			//get current status of the app review prompt status (for interation count etc)
			int nCount = pref.getReviewPromptStatus();
			// A negative status means never prompt again (see neverPromptAppReview). The count is
			// saved on every call and wraps at mAppReviewPromptInterval. With interval 4 and a
			// stored 0, successive calls store 1, 2, 3, 0, and only the fourth returns true. The
			// "amzn" marketplace never prompts and leaves the count untouched.
			if(nCount>=0) {
				//save the incremented count no matter what the result btw
				nCount = (nCount+1)%mAppReviewPromptInterval;
				pref.setReviewPromptStatus(nCount);
				
				//should we prompt it this time?
				bPromptToReview = (nCount==0);  
			}
		}
		
		return bPromptToReview;
	}
	
	/**
	 * Never prompt for the app review again.
	 */
	public void neverPromptAppReview() {
		//set it to negative
		getPreferences().setReviewPromptStatus(-1);
	}
	
	/**
	 * Resets the app review prompt count.
	 */
	public void resetPromptAppReview() {
		//reset to 0
		mPrefs.setReviewPromptStatus(0);
	}
	
	public boolean isPaid() {
		return mPaid;
	}
	
	public void setPaid(boolean bPaid) {
		mPaid = bPaid;
	}
	
	/**
	 * Whether or not ads can be shown (based upon the build type and player state (paid or not)
	 * @return
	 */
	public boolean canShowAds() {
		
		//no adds for MOTOE or paid build
		boolean bShouldShow = true;
		
		String strMarketPlace = getTargetMarketplace();
		// The "motoe" marketplace and paid players never show ads.
		if("motoe".equalsIgnoreCase(strMarketPlace) || isPaid()) {
			bShouldShow = false;
		}
		
		return bShouldShow;
	}
	
	/**
	 * Sets the generic application state
	 * if value is provided, adds if not on DB else updates
	 * if value is null deletes entry in DB
	 */
	public void setAppState(String strTag, String strValue, String strType) {	
		
		String strPrevValue = null;
		
		// Get the 'state' database
		SQLiteDatabase sqldb = getDatabaseHelper().getWritableDatabase();
		
		//assume for this usecase that 'one' entry for "tag" is present
		String whereClause = "tag=?"; 
		String[] whereArgs = { String.valueOf(strTag) };
		// Rows are sorted newest first, so only the latest row for the tag decides between insert
		// and update.
		Cursor cur = sqldb.query("app_data", null, whereClause, whereArgs, null, null, "modifieded_time DESC");
			
		if( cur != null ) {
			
			if( cur.moveToFirst() ) {
				strPrevValue = cur.getString(cur.getColumnIndex("value"));
			}

			cur.close();
			cur = null;
		}		
		long lCurTime = System.currentTimeMillis();
		ContentValues cv = new ContentValues();
		// With no stored value, a row is inserted only when a value is given. A null value with no
		// existing row does nothing.
		if(strPrevValue==null) {
			//add new if provided value is not null
			if(strValue!=null) {
				cv.put("tag", strTag);
				cv.put("value", strValue);
				cv.put("type", strType);
				cv.put("created_time", lCurTime);
				cv.put("modifieded_time", lCurTime);
				if( sqldb.insert("app_data", null, cv) <= 0 ) {
				}
			}
		} else { 
			//update value
			if(strValue!=null) {
				cv.put("value", strValue);
				cv.put("modifieded_time", lCurTime);
				// Update and delete match by tag alone, so they act on every row with that tag,
				// not only the newest.
				sqldb.update("app_data", cv, whereClause, whereArgs);
			}
			else {
				//delete the entry (if not provided)
				cv.put("value", strValue);
				cv.put("modifieded_time", lCurTime);
				sqldb.delete("app_data", whereClause, whereArgs);
			}
		}
	}	
	
	public void setAppState(String strTag, String strValue) {
		setAppState(strTag, strValue, "text");
	}
	
	public String getAppState(String strTag) {
		String strValue= null;
		
		// Get the 'state' database
		SQLiteDatabase sqldb = getDatabaseHelper().getReadableDatabase();
		
		//limit to ONE entry if multiple on DB
		String whereClause = "tag=?"; 
		String[] whereArgs = { String.valueOf(strTag) };
		// When several rows share a tag, the newest one wins. Returns null when the tag has no
		// row.
		Cursor cur = sqldb.query("app_data", null, whereClause, whereArgs, null, null, "modifieded_time DESC");
			
		if( cur != null ) {			
			if( cur.moveToFirst() ) {
				strValue = cur.getString(cur.getColumnIndex("value"));
			}

			cur.close();
			cur = null;
		}
		
		return strValue;
	}
	
	//OVERRIDES 
	//(as defined by the leaderboard.xml)
	/**
	 * Gets total leaderboard count
	 * @return
	 */
	 public int getNumLeaderboardType() {
		 return 0;
	 }
	
	 /**
	  * Gets default leaderboard type (for the app on first run)
	  * @return
	  */
	 public int getDefaultLeaderboardType() {
		 return 0;
	 }	 
	 
	 /**
	  * Gets the last played leaderboard type (for loading)
	  * @return
	  */
	 public int getLastPlayedLeaderboardType() {
		 int nLeaderboardType = 0;
		 
		 // Calling getPreferences() here fills mPrefs when it was still null, so the read below
		 // has an instance.
		 if(mPrefs==null && getPreferences()==null)
			 return getDefaultLeaderboardType();

		 nLeaderboardType = mPrefs.getGameTypePlayedLast();
		 // A stored value of 0 or less means no type was recorded, so the default type is used.
		 if(nLeaderboardType<=0)
			 nLeaderboardType = getDefaultLeaderboardType();

		 return nLeaderboardType;
	 }	 
	 
	 /**
	  * Gets the meta info for the indexed leaderboard type
	  * (Format: [Index][leaderboard_type, string_value, button, myrank_feed, g1_feed, button_img_default, button_img_selected, name])
	  * @return
	  */
	 public int[][] getLeaderboardTypeMetaData() {
		 // The default has one row of eight columns. Overrides must return one row per leaderboard
		 // type, at least getNumLeaderboardType() rows.
		 return new int[1][8]; //1 for default leaderboard_type
	 }	 
	 
	 /**
	  * Returns formatted string value of the score value.
	  * @return
	  */
	public String getForamattedScoreString(long lScoreValue) {
		
		return String.valueOf(lScoreValue);
	}
	
	public int getScoreCoefficient() {
		return 1;
	}

	/**
	 * Gets application version from pkginfo.
	 * 
	 * @return the app version
	 */
	public final String getAppVersion() {
		if (mAppVersion == null) {
			PackageManager pm = getPackageManager();
			String version = null;
			try {
				version = pm.getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}
	
			if (version != null) {
				int p1 = version.indexOf(".");
				if (p1 > 0) {
					int p2 = version.indexOf(".", p1 + 1);
					if (p2 > 0) {
						int p3 = version.indexOf(".", p2 + 1);
						if (p3 > 0) {
							mAppVersion = version.substring(0, p3);
						}
					}
				}
				
				if( mAppVersion == null ) {
					mAppVersion = version;
				}
			}
		}
		
		return mAppVersion;
	}
	
	/**
	* Initiates the notification service.
	*/
	public void startNotificationService() {
		// kill old version of service is currently running
		killRunningService("com.telsatia.lib.service.YGNotificationService");
		killRunningService("com.telsatia.lib.service.YGNotificationServiceV2");
		
		//Starts the new alarm and will trigger service at appropriate times
		Intent intent = new Intent("com.telsatia.lib.intent.action.RESET_NOTIFICATION_ALARM");
		sendBroadcast(intent);
	}
	
	/**
	 * Kill running service.
	 * 
	 * @param strServiceClassName the service class name
	 */
	public void killRunningService(String strServiceClassName) {
		
		ArrayList<String> serviceList = new ArrayList<String>();
		ActivityManager actMgr = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		// Checks up to 100 running services and compares each short class name case-insensitively
		// with the given name. Only the first match is stopped.
		List<ActivityManager.RunningServiceInfo> runningService = actMgr.getRunningServices(100);
		if( runningService != null ) {
			for( ActivityManager.RunningServiceInfo srvInfo : runningService ) {
				String strService = srvInfo.service.getShortClassName();
				serviceList.add(strService);

				if( strService.equalsIgnoreCase(strServiceClassName) ) {
					Intent intentKillSvc = new Intent().setComponent(srvInfo.service);
					stopService(intentKillSvc);
					break;
				}
			}
		}
	}		
	
	public void showAbout(Context context) {
		// App version.
		PackageManager pm = getPackageManager();
		String version = "";
		try {
			version = pm.getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		// If the package info is not found, version stays empty and the title shows "Ver." alone.
		String appVersion = "Ver."+version;
		
		// App Copyright.
		String appCopyright = getResources().getString(R.string.app_copyright);
		
		// Create dialog			
		AlertDialog.Builder dlgAbout = new AlertDialog.Builder(context);
		dlgAbout.setTitle(getAppName() + " " + appVersion);
		dlgAbout.setMessage(appCopyright);
		dlgAbout.create();
		dlgAbout.show();		
	}
	
 	/**
 	 * Update leaderboard cache as requested.
 	 * 
 	 * @param nLeaderboardType Leaderboard type.
 	 */
 	public void updateLocalLeaderboardCache(int nLeaderboardType) {
		// Each call creates and starts its own LeaderboardCacheUpdateService for one type.
		LeaderboardCacheUpdateService updateService = new LeaderboardCacheUpdateService(this, nLeaderboardType, null);
		updateService.start();
 	}

 	/**
 	 * Update leaderboard cache for all leaderboard types.
 	 */
 	public void updateLocalLeaderboardCache() {
		// Same row requirement as initPlayers: the meta-data must have at least
		// getNumLeaderboardType() rows.
		int nLeaderboardCount = getNumLeaderboardType();
		int[][] leaderboardMeta = getLeaderboardTypeMetaData();
		
		for( int i=0; i<nLeaderboardCount; i++ ) {
			updateLocalLeaderboardCache(leaderboardMeta[i][LB_TYPE]);
		}
 	}

	/**
	 * Opens the user flow for a result.
	 * 
	 * @param callerActivity
	 * @param strContentsName
	 */
	public void openUserFlow(Activity callerActivity, String strContentsName) {
		if(callerActivity == null)
			throw new IllegalArgumentException("The argument 'callerActivity' cannot be null");
		Intent intent = new Intent(callerActivity, YGNativeUserFlowActivity.class );
		if( strContentsName != null ) {
			intent.putExtra("UserflowName", strContentsName);
			
			// If strContentsName is nuf_fb, pass the Facebook auth type to the user flow
			if(strContentsName.equalsIgnoreCase("nuf_fb")) {
				intent.putExtra("AuthType", 2);
			}
		}		
		// Request code 102 identifies this result in the caller's onActivityResult. The
		// leaderboard uses 103 and the invite screen uses 105.
		callerActivity.startActivityForResult(intent, YGBaseActivity.ACT_USER_FLOW);
	}

	public void openUserFlow(Activity callerActivity) {
		if(callerActivity == null)
			throw new IllegalArgumentException("The argument 'callerActivity' cannot be null");
		Intent intent = new Intent(callerActivity, YGNativeUserFlowActivity.class );
		callerActivity.startActivityForResult(intent, YGBaseActivity.ACT_USER_FLOW);
	}
	
	public void openLeaderboard(Activity callerActivity, int nLeaderboard, boolean noBackground) {
		if(callerActivity == null)
			throw new IllegalArgumentException("The argument 'callerActivity' cannot be null");
		Intent intent = new Intent(callerActivity, LeaderboardActivity.class);
		// The type extra is added only when positive, so 0 or less sends no "LeaderboardType"
		// extra at all.
		if( nLeaderboard > 0 ) {
			intent.putExtra("LeaderboardType", nLeaderboard);
		}
		if( noBackground ) {
			intent.putExtra("NoBackground", true);
		}
		callerActivity.startActivityForResult(intent, YGBaseActivity.ACT_LEADERBOARD);
	}	
	
	public void openInvite(Activity callerActivity, int nTask) {
		if(callerActivity == null)
			throw new IllegalArgumentException("The argument 'callerActivity' cannot be null");
		Intent intent = new Intent(callerActivity, YGInviteActivity.class);
		// Likewise, a task of 0 or less sends no "TASK" extra.
		if( nTask > 0) {
			intent.putExtra("TASK", nTask);
		}
		callerActivity.startActivityForResult(intent, YGBaseActivity.ACT_INVITE);
	}

	/**
	 * Do action that is specified on the actionObject.
	 * 
	 * @param callerActivity The caller activity
	 * @param actionObject The action data object.
	 */
	public void doAction(Activity callerActivity, ActionObject actionObject) {
		if(callerActivity == null)
			throw new IllegalArgumentException("The argument 'callerActivity' cannot be null");
		if( actionObject != null) {
			// Action type codes are 1 app, 11 market, 12 url, 21 user flow, 22 leaderboard and 23
			// game. Other codes do nothing. Only cases 1, 11 and 12 catch a missing target
			// activity.
			int nActionType = actionObject.getType();
			switch(nActionType) {
			case 1: // app link
			{
				AppActionObject appAction = (AppActionObject)actionObject.toTypedActionObject();
				Intent intent = appAction.generateIntent(callerActivity);
				
				try {
					callerActivity.startActivity(intent);
				}catch( ActivityNotFoundException anfe ) {
					// Create explicit intent - View App profile.
					Intent intentAppProfile = new Intent(callerActivity, AppProfileActivity.class);
					// No activity handles the app intent, so the app's profile screen opens
					// instead, keyed by its app id.
					int id = appAction.getAppId();
					intentAppProfile.putExtra("AppId", id);
					callerActivity.startActivity(intentAppProfile);
				}
				break;
			}

			case 11: // market link
			{
				MarketActionObject marketAction = (MarketActionObject)actionObject.toTypedActionObject();
				Intent intent = marketAction.generateIntent(callerActivity);
				if( intent != null ) {
					try {
						callerActivity.startActivity(intent);
					}catch( android.content.ActivityNotFoundException anfe ) {
					}catch( Exception e ) {
					}
				}
				else {
					// A null market intent shows the "coming soon" dialog instead of starting
					// anything.
					try {
						YGErrorDialog dialog = new YGErrorDialog(callerActivity);
						dialog.setBackgroundImage(R.drawable.market_coming_soon);
						dialog.show();
					}catch( Exception e ) {
					}
				}
				break;
			}
				
			case 12: // url link
			{
				UrlActionObject urlAction = (UrlActionObject)actionObject.toTypedActionObject();
				Intent intent = urlAction.generateIntent(callerActivity);
				
				try {
					callerActivity.startActivity(intent);
				}catch( ActivityNotFoundException e ) {
				}
				break;
			}
			
			case 21: // open user flow
				UserActionObject userAction = (UserActionObject)actionObject.toTypedActionObject();
				Intent intent2 = userAction.generateIntent(callerActivity);
				callerActivity.startActivity(intent2);
				break;
				
			case 22: // open leaderboard
			{
				LeaderboardActionObject leaderboardAction= (LeaderboardActionObject)actionObject.toTypedActionObject();
				Intent intent3 = leaderboardAction.generateIntent(callerActivity);
				callerActivity.startActivity(intent3);
				break;
			}				
			case 23: // open game
			{
				AppActionObject gameAction = (AppActionObject)actionObject.toTypedActionObject();
				Intent intent4 = gameAction.generateIntent(callerActivity);
				callerActivity.startActivity(intent4);
				break;
			}
			}
		}
	}

	/**
	 * Launch market place.
	 *
	 */
	public void launchMarketPlace(int nAppId, String strMarket, String strAppType, Handler handlerMarketLauncher) {
		LaunchMarketTask task = new LaunchMarketTask(nAppId, strMarket, strAppType, handlerMarketLauncher);
		task.start();
	}	
	
	/**
	 * The Class LaunchMarketTask.
	 */
	private class LaunchMarketTask extends Thread implements WSRequest.IWSRequestCallback {
		private WSRequest mrequestAppProfile = null;
		private Handler mhandlerMarketLauncher = null;
		private String mMarket;
		private int mAppId;
		private String mAppType;
		
		/**
		 * Instantiates a new market launch task.
		 */
		public LaunchMarketTask(int nAppId, String strMarket, String strAppType, Handler handlerMarketLauncher) {
			mMarket = strMarket;
			mAppId = nAppId;
			mAppType = strAppType;
			mhandlerMarketLauncher = handlerMarketLauncher;
		}

		/* (non-Javadoc)
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run() {
			// Gives this worker thread its own message loop. loop() blocks until receivedResponse
			// or receivedError calls quit(), and then the thread ends. Without a request the error
			// path runs at once, so loop() returns and the handler still gets its message.
			Looper.prepare();

			mrequestAppProfile = mRequestFactory.createRequestGetAppProfile(this, mAppId);
			if( mrequestAppProfile != null ) {
				mrequestAppProfile.submit();
			}
			else {
				receivedError(null);
			}

			Looper.loop();
		}
		
		/* (non-Javadoc)
		 * @see com.telsatia.lib.ws.request.WSRequest.IWSRequestCallback#receivedResponse(com.telsatia.lib.ws.request.WSRequest)
		 */
		@Override
		public void receivedResponse(WSRequest request) {
			Intent intent = null;
			
			Object result = request.getResult();
			if( result != null ) {
				AppProfileObject appData = new AppProfileObject((JSONObject)result);
				if( appData != null ) {
					ActionObject actionObj = appData.getActionData();
					
					MarketActionObject marketAction = null;
					try {
						marketAction= new MarketActionObject(actionObj.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					if( marketAction != null) {
						// When neither market nor app type is given, the action's own intent is
						// used. Otherwise the URL stored for that market and app type is parsed
						// into a VIEW intent.
						if( mMarket == null && mAppType == null) {
							intent = marketAction.generateIntent(YGApplication.this);
						}
						else {
							MarketObject marketObj = marketAction.getMarket(mMarket);
							if( marketObj != null ) {
								String strUrl = marketObj.getUrl(mAppType);
								try {
									intent = Intent.parseUri(strUrl, 0);
									intent.setAction(Intent.ACTION_VIEW);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								} catch (URISyntaxException e) {
								}
							}
						}
					}
				}
			}
			
			// The handler always gets exactly one message. Its obj is the Intent, or null when
			// there was no profile, no market entry or no parsable URL.
			Message msg = new Message();
			msg.obj = intent;
			mhandlerMarketLauncher.sendMessage(msg);
			Looper.myLooper().quit();			
		}


		/* (non-Javadoc)
		 * @see com.telsatia.lib.ws.request.WSRequest.IWSRequestCallback#receivedError(com.telsatia.lib.ws.request.WSRequest)
		 */
		@Override
		public void receivedError(WSRequest request) {
			Message msg = new Message();
			msg.obj = null;
			mhandlerMarketLauncher.sendMessage(msg);
			Looper.myLooper().quit();
		}
	}
}
