/*
 * Hosts AIR game content in a full-screen window with the screen kept on. It creates a
 * YGAIRLibraryBridge, submits a play-start request during creation, and reports lifecycle changes
 * as platform events to a single replaceable listener. Content status events are posted to a
 * Handler, which sends them by numeric type to protected hooks; most hooks are empty here for
 * subclasses to fill. When a JavaScript callback name is set, touch-down positions are mapped from
 * screen pixels into an 800x480 content space and sent to the content view as javascript: URLs.
 * Content paths come from the app_data table, where rows tagged ".save" take priority.
 */
package com.telsatia.lib.app;

import air.com.adobe.appentry.AppEntry;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.telsatia.lib.R;
import com.telsatia.lib.ads.chartboost.CBSession;
import com.telsatia.lib.air.YGAIRLibraryBridge;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.manager.YGPlatformEventManager;
import com.telsatia.lib.widget.ContentsStatusEvent;
import com.telsatia.lib.widget.ContentsStatusListener;
import com.telsatia.lib.widget.YGErrorDialog;
import com.telsatia.lib.widget.YGPlatformEvent;
import com.telsatia.lib.widget.YGPlatformEventListener;
import com.telsatia.lib.widget.YGWebView;
import com.telsatia.lib.ws.model.MethodParamArray;
import com.telsatia.lib.ws.request.WSRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This Activity class supports the gaming contents of AIR.
 * To communicate with the other Nom system, this class
 * starts the YGAIRLibraryBridge component.
 */
public class YGAIRAppActivity extends AppEntry implements YGPlatformEventListener,
	ContentsStatusListener{

	
	//** For gaming contents implement
	private static final float GAME_CONTENTS_X = 800f;
	/**
	 * Fixed content resolution that touch coordinates are converted into; its aspect ratio is
	 * 800/480 ≈ 1.667, which resetConversionParameters compares against the display's ratio.
	 */
	private static final float GAME_CONTENTS_Y = 480f;
	//**
	protected YGWebView mContentsView = null;//(Web applications and games)
	/**
	 * Returned by getContentsName and used as the log value by the feedback subclass.
	 */
	protected String mContentsName = null;
	/**
	 * Created in init and cleared in onDestroy; processRequest calls it directly, so requests only
	 * work between creation and destruction.
	 */
	private YGAIRLibraryBridge mAPIBridgeService = null;
	/**
	 * Created on the first Chartboost request, then reused for later ones.
	 */
	private CBSession mCB = null;

	/****************************************************
	 * Activity lifecycle methods.
	 ***************************************************/	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Full screenning
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Prevent switching to suspend-mode
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Avoid initially popped up input methods (keyboard)
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // requestWindowFeature only works before any content view is set, which is why this call
        // and the window flags all come before super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
       // init runs before AppEntry's own onCreate, so the bridge and the play-start request exist
       // before the AIR runtime starts.
       this.init();
       super.onCreate(savedInstanceState);
    }

	public void onDestroy() {
		// The null check lets a repeated destroy, or a destroy after a failed init, pass without
		// dereferencing null.
		if(mAPIBridgeService != null){
			mAPIBridgeService.clear();
			mAPIBridgeService = null;
		}
		
		super.onDestroy();
    }

	public void onStart(){
		super.onStart();		

		// Registering with the application's manager routes its events to onReceivedEvent; onStop
		// raises STOPPED first and unregisters afterwards, reversing this order.
		YGApplication app = (YGApplication)getApplication();
		YGPlatformEventManager mgr = app.getPFEventManager();
		if(mgr != null){
			mgr.registerListener(this); 
		}
		raiseYGPlatformEvent(YGPlatformEvent.PF_EVENT_ACTIVITY_STARTED);
	}

	public void onStop(){

		raiseYGPlatformEvent(YGPlatformEvent.PF_EVENT_ACTIVITY_STOPPED);
		
		YGApplication app = (YGApplication)getApplication();
		YGPlatformEventManager mgr = app.getPFEventManager();
		if(mgr != null){
			mgr.unregisterListener(this); 
		}
		super.onStop();
	}	

	private void init(){
		/*
		 * Enumerate Views from current layout definition.
		 */
		setLayoutResourceIds();

		//Acquire the reference of IAPIBridgeService instance.
		//This class is for gaming contents.
        mAPIBridgeService = new YGAIRLibraryBridge(this);
        
        YGApplication app = (YGApplication)getApplication();
        // One play-start request is sent per onCreate; if the factory returns null, nothing is
        // sent.
        WSRequest request = app.getRequestFactory().createRequestSubmitPlayStart( null );

		if(request != null){
			request.submit();
		}
        
	}


	@Override
	public void onResume(){
		super.onResume();
		// The flag is added again on every resume because onPause clears it.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if(mContentsView != null){
			mContentsView.onResumeView();
		}
		
		raiseYGPlatformEvent(YGPlatformEvent.PF_EVENT_ACTIVITY_RESUMED);
	}

	@Override
	public void onPause(){

		// Runs in the reverse order of onResume: raise the event, pause the view, then drop
		// keep-screen-on so the device may sleep while the activity is away.
		raiseYGPlatformEvent(YGPlatformEvent.PF_EVENT_ACTIVITY_PAUSED);
		
		if(mContentsView != null){
			mContentsView.onPauseView();
		}
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onPause();
	}


	/**
	 * Hook that init calls before the bridge is created; empty here.
	 */
	protected void setLayoutResourceIds(){
	}

	/*
	 * Called after the gaming content has been loaded.
	 */
	protected void onContentsLoaded(ContentsStatusEvent ev){
	}

	/**
	 * Kills the whole process after finishing, so everything else running in it ends too; the
	 * feedback subclass overrides this to only finish.
	 */
	protected void onContentsFinished(ContentsStatusEvent ev){
		this.finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	protected void onContentsFullscreenModeChanged(boolean isFullScreen){
	}	

	protected void onGetAppData(ContentsStatusEvent ev){
	}	

	protected void onSetAppData(ContentsStatusEvent ev){
	}	

	/**
	 * Null params, any failure to read or parse the fields (for example appId "abc"), or an appId
	 * of 0 or less all return silently; appType is passed on as the uri argument.
	 */
	protected void onLaunchMarket(MethodParamArray params){
		if(params != null) {
			String market = null;
			int app_id = -1;
			String appType = null;
			
			try {
				market = params.get("market");
				app_id = Integer.parseInt(params.get("appId"));
				appType = params.get("appType");
			}
			catch(Exception ex){
				return;
			}
			if(app_id <= 0){
				return;
			}
			
			launchMarketPlace(app_id, market, appType);
		}
	}
	
	
	/**
	 * Receives the result of the application's market lookup: an Intent in obj is started, and a
	 * null obj shows the coming-soon dialog, whose errors are swallowed. It is bound to the looper
	 * of the thread that constructs the activity.
	 */
	private Handler mhandlerMarketLauncher = new Handler(){
		public void handleMessage(Message msg){
			Intent intentMarket = (Intent)msg.obj;
			if(intentMarket != null){
				startActivity(intentMarket);
			}
			else {
				//Error
				try {
					// talking the user that coming soon!
					YGErrorDialog dlg = new YGErrorDialog(YGAIRAppActivity.this);
					dlg.setBackgroundImage(R.drawable.market_coming_soon);
					dlg.show();
				}
				catch(Exception ex){
				}
			}
		}
	};

	public void launchMarketPlace(int app_id, String tgt_market, String uri){	
		YGApplication app = (YGApplication)getApplicationContext();
		// A null or empty market falls back to the application's target marketplace.
		if(tgt_market == null || tgt_market.length() == 0){
			tgt_market = app.getTargetMarketplace();
		}
		app.launchMarketPlace(app_id, tgt_market, uri, mhandlerMarketLauncher);
	}

	protected void onIsRegisteredPlayer(ContentsStatusEvent ev){
	}	
	protected void onGameStart(ContentsStatusEvent ev){
	}
	protected void onGameover(ContentsStatusEvent ev){
	}	
	protected void onPostOnFacebook(ContentsStatusEvent ev){
	}


	protected void onShowPlatformScreen(int type, boolean bShow, Object data){
	}

	/**
	 * Null params still reach showAds, but a null provider matches nothing, so no ad is shown.
	 */
	protected void onShowAds(MethodParamArray params){
		String provider = null;
		String name = null;
		if(params != null){
			try {
				provider = params.get("provider");
				name = params.get("name");
			}
			catch(Exception ex){
				return;
			}
		}
		showAds(provider, name);
	}	
	
	/**
	 * Only the provider "cb" is handled, compared case-insensitively; any other provider is
	 * ignored.
	 */
	protected void showAds(String provider, String name){
		if( "cb".equalsIgnoreCase(provider) == true){
			showCBAds(name);
		}
	}

	protected void showCBAds(String name){
		if(mCB == null){
			//init cb observer
			YGApplication app = (YGApplication)getApplication();
	   		mCB = new CBSession(this, app.getCBAppId(),app.getCBAppSignature());
		}
		mCB.showAds(name);
	}

	protected void onClickBack(){
	}
	//==================================================================================
	//インターフェイスの実装
	//==================================================================================
	public void loadContents(String path){
	}	
	
	public final String getContentsName(){
		return mContentsName;
	}

	/**
	 * Name of the JavaScript function that receives touch-downs; null means forwarding is off.
	 */
	private String mcallbackInputEvent = null;
	/**
	 * Needs mContentsView to be non-null. The conversion is recomputed only here, so a display
	 * change after enabling is not reflected until this is called again.
	 */
	public void setInputEventListener(String callback){
		if(callback == null || callback.length() == 0){
			mContentsView.setOnTouchListener(null);
			mcallbackInputEvent = null;
		}
		else {
			resetConversionParameters();
			mContentsView.setOnTouchListener(mlistenerOnTouch);
			mcallbackInputEvent = callback;
		}
	}

	//
	// 実機の解像度からARGO3の解像度に変換する際のパラメータ。
	// setInputEventListener()で最初リセットする。その後、
	// 一定量の座標を実機の解像度からARGOの解像度に変換するのに使い回す。
	//
	private View.OnTouchListener mlistenerOnTouch = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only ACTION_DOWN is forwarded. Example on a 1280x720 display: ratio 0.6667, offsetX
			// 40, so a touch at (640,360) becomes (400,240) and the view loads
			// "javascript:cb('0,400.0,240.0')". Returning false leaves normal touch handling in
			// place.
			int action = event.getAction();
			if(action == MotionEvent.ACTION_DOWN){//send down event
				float x = event.getX() - mConvOffsetX;
				x = x * mConvRatio;
				float y = event.getY() - mConvOffsetY;
				y = y * mConvRatio;
				String strEvent = String.valueOf(action) + "," + String.valueOf(x) + "," + String.valueOf(y) ;
				String url ="javascript:" + mcallbackInputEvent + "('" + strEvent + "')";

				mContentsView.loadUrl( url );
			}
			return false;
		}
	};
	/**
	 * Content pixels per screen pixel, plus the screen-pixel size of the margin on each side of
	 * the content.
	 */
	float mConvRatio = 0f;
	float mConvOffsetX = 0f;
	float mConvOffsetY = 0f;
	private void resetConversionParameters(){
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		float dispY = metrics.heightPixels;
		float dispX = metrics.widthPixels;

		// A display wider than 800:480 fits the content to the height, leaving side margins;
		// otherwise it fits to the width, leaving top and bottom margins.
		float dispRat = dispX/dispY;
		float mediaRat = GAME_CONTENTS_X/GAME_CONTENTS_Y;
		//
		// 左右余白があるか
		//
		if(dispRat > mediaRat){//heightにあわせる
			mConvRatio = GAME_CONTENTS_Y/dispY;
			// Example at 1280x720: mConvRatio = 480/720 = 0.6667, so the content is 800/0.6667 =
			// 1200 pixels wide and offsetX = (1280-1200)/2 = 40.
			mConvOffsetX = (dispX - GAME_CONTENTS_X/mConvRatio) / 2;
			mConvOffsetY = 0;
		}
		//
		// 上下余白があるか
		//
		else{
			mConvRatio = GAME_CONTENTS_X/dispX;
			// Example at 1024x768: mConvRatio = 800/1024 = 0.78125, so the content is 480/0.78125
			// = 614.4 pixels high and offsetY = (768-614.4)/2 = 76.8.
			mConvOffsetY = (dispY - GAME_CONTENTS_Y/mConvRatio) / 2;
			mConvOffsetX = 0;
			//画面解像度の横幅に応じた、コンテンツの解像度のmConvRatio。
		}
	}

	/**
	 * For name "nuf_registered", the tag "nuf_registered.root.save" is looked up first, then
	 * "nuf_registered.root", and the same for start_page. Only the newest row by modifieded_time
	 * is used. A value that is still missing appears as the text "null" in the joined result.
	 */
	protected String getContentPath(String name){
        String root = null;
        String startPage = null;
		//
		//　root 
		//
        YGApplication app = (YGApplication)getApplication();
		SQLiteDatabase db = app.getReadableDatabase();
        String tag = name + ".root";
		String where = "tag=?";
		Cursor cur = db.query(
				"app_data", //テーブル名
				null,
				where,	// 検索条件 
				new String[]{ tag + ".save" }, 
				null,		//GROUP BY
				null,		//HAVING
				"modifieded_time DESC"			//ORDER BY 						
				);
		
		if(cur != null){
			if(cur.moveToFirst() == true){
				root =  cur.getString(cur.getColumnIndex("value"));
			}
			cur.close();
		}
		
		// Falls back to the tag without ".save" only when no saved override was found.
		if(root == null){
			cur = db.query(
					"app_data", //テーブル名
					null,
					where,	// 検索条件 
					new String[]{ tag }, 
					null,		//GROUP BY
					null,		//HAVING
					"modifieded_time DESC"			//ORDER BY
					);
			
			if(cur != null){
				if(cur.moveToFirst() == true){
					root =  cur.getString(cur.getColumnIndex("value"));
				}
				cur.close();
			}
		}
		//
		// start_page
		//
		tag = name + ".start_page";
		cur = db.query(
				"app_data", //テーブル名
				null,
				where,	// 検索条件 
				new String[]{ tag + ".save" }, 
				null,		//GROUP BY
				null,		//HAVING
				"modifieded_time DESC"			//ORDER BY						
				);
		
		if(cur != null){
			if(cur.moveToFirst() == true){
				startPage =  cur.getString(cur.getColumnIndex("value"));
			}
			cur.close();
		}
		
		if(startPage == null){
			cur = db.query(
					"app_data", //テーブル名
					null,
					where,	// 検索条件 
					new String[]{ tag }, 
					null,		//GROUP BY
					null,		//HAVING
					"modifieded_time DESC"			//ORDER BY
					);
			
			if(cur != null){
				if(cur.moveToFirst() == true){
					startPage =  cur.getString(cur.getColumnIndex("value"));
				}
				cur.close();
			}			  
		}
		return root + "/" + startPage;
	}
	
	
	/**
	 * Single listener for raiseYGPlatformEvent; setting a new one replaces the old, and null turns
	 * events off.
	 */
	YGPlatformEventListener mlistenerPFEvents = null;
	/**
	 * Re-raises only the event type, so the original source and data are dropped and this activity
	 * becomes the source.
	 */
	public void onReceivedEvent(YGPlatformEvent evnt){
		int evntType = evnt.getType();
		raiseYGPlatformEvent(evntType);
	}

	//============================================================================================================
	// ContentsStatusListener interface implementation
	//============================================================================================================
	public void onContentStatusChanged(ContentsStatusEvent ev){
		// Hands the event to the handler, so dispatch runs on that handler's looper thread rather
		// than the caller's.
		Message msg = new Message();
		msg.what = ev.getType();
		msg.obj = ev;
		mhandlerContentStatusChanged.sendMessage(msg);
	}

	private Handler mhandlerContentStatusChanged = new Handler(){
		public void handleMessage(Message msg){
			ContentsStatusEvent ev = (ContentsStatusEvent)msg.obj;
			MethodParamArray params = null;
			// If the event data is not a JSONArray, the exception is swallowed and params stays
			// null, so hooks that take params receive null.
			try {
				params = new MethodParamArray((JSONArray)ev.getData());
			}
			catch(Exception e){
			}
			switch(ev.getType()){
			case 4:
				onClickBack();
				break;
			case 6:
				onContentsFinished(ev);
				break;
			case 1:
				onContentsLoaded(ev);
				break;
			case 19:
				onLaunchMarket(params);
				break;
			case 15:
				onPostOnFacebook(ev);
				break;
			case 16:
				onIsRegisteredPlayer(ev);
				break;
			case 21:
				onGameStart(ev);
				break;
			// Game over is reported only when "scores" is non-empty; a new event carries the same
			// type, "GAME_OVERED" and the score string.
			case 5:
			{
				if(params != null){
					String score = params.get("scores");
					if(score != null && score.length() > 0){
						ContentsStatusEvent eventGameover = new ContentsStatusEvent(ev.getSource(), ev.getType(), "GAME_OVERED", score);
						onGameover(eventGameover);
					}
				}
			}
			break;
			case 13:
				onSetAppData(ev);
				break;
			case 12:
				onGetAppData(ev);
				break;
			// Types 7, 8, 9, 17, 18, 20 and 22 map to screen numbers 1 to 6; type 8 is the only
			// one that passes false.
			case 7:
				onShowPlatformScreen(1, true, params);
				break;
			case 8:
				onShowPlatformScreen(1, false, params);
				break;
			case 9:
				onShowPlatformScreen(2, true, params);
				break;
			case 17:
				onShowPlatformScreen(3, true, params);
				break;
			// Logs the content's tag and value with the current time; nothing is logged without a
			// tag, while a missing value is passed as null.
			case 14:
			{
				String tag = null;
				String value = null;
				long time = System.currentTimeMillis();
				if(params != null){				
					tag = params.get("tag");
					if(tag != null){
						value = params.get("value");
						if(tag != null){
							YGLogManager.getInstance().addLog(tag, value, time);
						}
					}
				}
			}
				break;					
			case 18:
				onShowPlatformScreen(4, true, params);
				break;
			case 20:
				onShowPlatformScreen(5, true, params);
				break;
			case 22:
				onShowPlatformScreen(6, true, params);
				break;
			case 23:
				onShowAds(params);
				break;					

				default:
				break;
			}
		}
	};
	
	/**
	 * Non-null while a review dialog exists; the cancel and dismiss listeners reset it, which
	 * stops promptAppReview from stacking dialogs.
	 */
	protected Dialog mdlgAppReview = null;
	

	/**
	 * Yes opens this app's market page and stops future prompts, and No stops prompts only. Later
	 * and close just dismiss, so the application may prompt again.
	 */
	public void promptAppReview(Context cntxt){
		if(mdlgAppReview != null)return;

		YGApplication app = (YGApplication)getApplication();

		if(app.shouldPromptAppReview() == false){
			return;
		}
		
		mdlgAppReview = new Dialog(cntxt, R.style.PopupDialog);

		mdlgAppReview.setContentView(R.layout.rating_prompt);

		ImageView iv = (ImageView)mdlgAppReview.findViewById(R.id.iv_bg);
		iv.setImageResource(R.drawable.rating_bg);
		
		ImageButton btn = (ImageButton)mdlgAppReview.findViewById(R.id.btn_yes);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				YGLogManager.getInstance().addLog("review.prompt.yes", "", System.currentTimeMillis());
				YGApplication app = (YGApplication)getApplication();
				launchMarketPlace(app.getAppId(), null, null);
				app.neverPromptAppReview();
				if(mdlgAppReview != null){
					mdlgAppReview.dismiss();
				}
			}
		});
		ImageButton btn_no = (ImageButton)mdlgAppReview.findViewById(R.id.btn_no);
		btn_no.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				YGLogManager.getInstance().addLog("review.prompt.no", "", System.currentTimeMillis());
				YGApplication app = (YGApplication)getApplication();
				app.neverPromptAppReview();
				if(mdlgAppReview != null){
					mdlgAppReview.dismiss();
				}
			}
		});
		ImageButton btn_later = (ImageButton)mdlgAppReview.findViewById(R.id.btn_later);
		btn_later.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				YGLogManager.getInstance().addLog("review.prompt.later", "", System.currentTimeMillis());
				if(mdlgAppReview != null){
					mdlgAppReview.dismiss();
				}
			}
		});
		ImageButton btn_close = (ImageButton)mdlgAppReview.findViewById(R.id.btn_close);
		btn_close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				YGLogManager.getInstance().addLog("review.prompt.close", "", System.currentTimeMillis());
				if(mdlgAppReview != null){
					mdlgAppReview.dismiss();
				}
			}
		});

		// Cancelling, for example with the back key, logs separately from the buttons and also
		// frees the guard field.
		mdlgAppReview.setOnCancelListener(new DialogInterface.OnCancelListener () {
			public void onCancel(DialogInterface dialog) {
				YGLogManager.getInstance().addLog("review.prompt.cancel", "", System.currentTimeMillis());
				mdlgAppReview = null;
			}
		});

		mdlgAppReview.setOnDismissListener(new DialogInterface.OnDismissListener () {
			public void onDismiss(DialogInterface dialog) {
				mdlgAppReview = null;
			}
		});

		mdlgAppReview.show();
		YGLogManager.getInstance().addLog("review.prompt", "", System.currentTimeMillis());
	}

	/**
	 * Passes the request straight to the bridge and returns its string result.
	 */
	public String processRequest(Object source, JSONObject params){
		return mAPIBridgeService.processRequest(source,  params);
	};

	/**
	 * 各種イベントハンドラを登録
	 * 
	 */	
	public void setYGPlatformEventListener(YGPlatformEventListener listener){
		mlistenerPFEvents = listener;
	}	
	
	/**
	 * Does nothing when no listener is set; the event always carries this activity as source and
	 * null data.
	 */
	public void raiseYGPlatformEvent(int type){
		if(mlistenerPFEvents != null){
			YGPlatformEvent ygEvent = new YGPlatformEvent(this, type, null);			
			mlistenerPFEvents.onReceivedEvent(ygEvent);
		}
	}
}
