/*
 * Runs a full-screen main menu that loads a "featured" app list from the server, shows it in a
 * gallery that can wrap endlessly with an icon indicator kept in step, and routes button taps to
 * app launch, profile, friends, feedback and sign-up. Requests come from the application's request
 * factory and all answer through receivedResponse or receivedError, which tell the single app-list
 * request apart by identity and match image requests by URL string in mRequestObjects. Gallery
 * screenshots are read from BitmapCacheUtil: a miss starts a download whose bytes
 * CacheOnlyCallback stores, and onImageReceived then refreshes the adapter so getView finds them
 * in the cache. View changes go through sendMessage, which dispatches at once on the calling
 * thread, and onResume re-checks registration each time to set the player buttons.
 */
package com.telsatia.lib.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.telsatia.lib.R;
import com.telsatia.lib.adapter.YGGalleryAdapter;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.model.AppProfile;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.utils.BitmapCacheUtil;
import com.telsatia.lib.utils.BitmapCacheUtil.ImageFetchCallback;
import com.telsatia.lib.widget.AsyncImageView;
import com.telsatia.lib.widget.YGGallery;
import com.telsatia.lib.widget.YGGalleryIndicator;
import com.telsatia.lib.widget.YGGalleryIndicator.OnIndicatorItemSelected;
import com.telsatia.lib.ws.model.ActionObject;
import com.telsatia.lib.ws.model.AppProfileArray;
import com.telsatia.lib.ws.model.AppProfileObject;
import com.telsatia.lib.ws.request.WSRequest;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;

public class YGMainMenuActivity extends Activity implements WSRequest.IWSRequestCallback
{
	/**
	 * Every log key starts with this prefix, e.g. "main_menu.start" in onStart or
	 * "main_menu.go.click.<name>" for the go button.
	 */
	public static final String 		LOG_TAG_PREFIX 			= "main_menu";
	
	YGApplication 					mApp 					= null;

	/**
	 * Non-null only while the app-list request is in flight; loadGalleryContents submits a new
	 * request only when this is null, and both callbacks and onDestroy reset it.
	 */
	private WSRequest 				mRequestAppList 		= null;

	/**
	 * Lets hideLoadingScreen act only when showLoadingScreen ran first, so repeated hides do
	 * nothing.
	 */
	private boolean 				isLoading 				= false;
	/**
	 * Set by showErrorScreen and cleared by hideErrorScreen; onStart reloads the list while it is
	 * set, and loadGalleryContents hides the error image first.
	 */
	private boolean					mHasNetworkError 		= false;
	
	/**
	 * Protected and non-final, so a subclass can set other layouts before showFeedOverlay passes
	 * them to the overlay's slots 1 to 3.
	 */
	protected int 					mID_LAYOUT_FEED_SCREEN 			= R.layout.feed_overlay_screen;
	protected int 					mID_LAYOUT_FEED_ITEM 			= R.layout.feed_item_in_slide;
	protected int 					mID_LAYOUT_LEADERBOARD_SCREEN 	= R.layout.leaderboard_screen;

	/**
	 * Applied to the selected indicator item; loadAnimation is called in init with fill-after set,
	 * so the item stays enlarged until its animation is cleared.
	 */
	private Animation 				mAnimZoomIn 			= null;
	private YGGallery				mGallery 				= null;
	private YGGalleryIndicator		mIndicator 				= null;
	private ImageButton				mCloseBtn 				= null;
	
	/**
	 * Non-null while an overlay exists; the dismiss listener below resets it, which is what lets
	 * showFeedOverlay build a new one later.
	 */
	private FeedOverlay				mFeedOverlay 			= null;
	
	private BitmapCacheUtil			mBitmapCache 			= null;
	
	DialogInterface.OnDismissListener mlistenerOnDismiss = new DialogInterface.OnDismissListener()
	{
		@Override
		public void onDismiss (DialogInterface dialog)
		{
			mFeedOverlay = null;
		}
	};
	
	/**
	 * Returns a drawable only on a cache hit; otherwise returns null and starts one download per
	 * URL, so getView calls for a URL already in mRequestObjects start nothing more. If the
	 * factory returns no request, nothing is recorded and the next getView tries again. The caller
	 * shows its background image while null comes back.
	 */
	private Drawable fetchImage(String url) {
		BitmapDrawable bm = null;

		if (!mRequestObjects.containsKey(url)) {
			Bitmap bitmap = mBitmapCache.getCacheImage(url);
			if (bitmap != null) {
				bm = new BitmapDrawable(bitmap);
			} else {
				WSRequest request = mApp.getRequestFactory().createRequestGetImage(this, url);
				if (request != null) {
					ImageFetchCallback callback = new CacheOnlyCallback(url);
					request.submit();
					mRequestObjects.put(url, new ImageRequest(request, callback));
				}				
			}
		}
		
		return bm;
	}	

	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Window features must be requested before any content is set, which is why this comes
        // before init calls setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        mApp = (YGApplication) getApplication();
        // Created before init because adapter views call fetchImage, and onDestroy clears it.
        mBitmapCache = new BitmapCacheUtil(this);
        
        init();
    }
    
    @Override
	protected void onDestroy ()
	{
		// Cancelling here keeps the list callback from touching views after the activity is gone.
		if (mRequestAppList != null)
		{
			mRequestAppList.cancel();
			mRequestAppList = null;
		}
		
		// Loops over a copy so the loop is not disturbed if cancelling changes mRequestObjects;
		// each cancel is caught on its own so one failure does not stop the rest.
		HashMap<String, ImageRequest> tempMap = (HashMap<String, ImageRequest>) mRequestObjects.clone();
		Set<String> tempSet = tempMap.keySet();
		for (String key : tempSet) {
			try {
				ImageRequest imageRequest = tempMap.get(key);
				imageRequest.mRequest.cancel();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Runs after the cancels so no request still open is left to write into the cache.
		mBitmapCache.clearCache();
		super.onDestroy();
	}

	@Override
	protected void onResume ()
	{
		super.onResume();
		
        // check registration status, if not registered, disable player related buttons
        if (mApp.isRegisteredPlayer() > 0 )
        {
        	// Any count above zero counts as registered; showFeedOverlay does nothing if an
        	// overlay already exists, so resuming again does not stack overlays.
        	sendMessage(MSG_ENABLE_PROFILE_BTN);
        	sendMessage(MSG_ENABLE_FRIEND_BTN);
        	sendMessage(MSG_SHOW_FEED_OVERLAY);
        	sendMessage(MSG_HIDE_JOIN_BTN);
        }
        else 
        {
        	sendMessage(MSG_DISABLE_PROFILE_BTN);
        	sendMessage(MSG_DISABLE_FRIEND_BTN);
        	sendMessage(MSG_SHOW_JOIN_BTN);
        }
	}

	@Override
	protected void onStart ()
	{
        super.onStart();

        // reload contents here if having network error
        if (mHasNetworkError) {
        	// Retries only after a failed load; a loaded gallery is not fetched again on each
        	// start.
        	sendMessage(MSG_LOAD_GALLERY_CONTENTS);
        }
        
		YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".start", "", System.currentTimeMillis());		
	}
	
	@Override
	protected void onPause ()
 	{
		// The end entry and the flush of pending logs happen only when the activity is really
		// closing, not on every pause.
		if (isFinishing()) {
			YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".end", "", System.currentTimeMillis());
			YGLogManager.getInstance().postLogs();
		}
		super.onPause();
	}

    private void init()
    {
    	setContentView(R.layout.main_menu_screen);

		mAnimZoomIn = AnimationUtils.loadAnimation(this, R.anim.zoom_in);	
		mAnimZoomIn.setFillAfter(true);
		
		// Stays disabled until onAppListLoadedFromServer has a list, because mainMenuAction reads
		// the adapter's current item.
		sendMessage(MSG_DISABLE_GO_BTN);
		mCloseBtn = (ImageButton)findViewById(R.id.btn_close_button);
		mCloseBtn.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cleanupAndFinish();
			}
		});
		
		mIndicator = (YGGalleryIndicator) findViewById(R.id.gal_indicator);
		// Uses the same count that loadGalleryContents asks the server for.
		mIndicator.setViewNumber(VIEWPORT_NUM);	
	   
		mGallery = (YGGallery) findViewById(R.id.gal_game_gallery);
		mGallery.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Returns false so the gallery still handles every touch; lifting the finger
				// retries a refresh that onImageReceived held back while the gallery was touched.
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					if (mPendingOnDataReceivedCallback)
						onImageReceived();
					
					break;
				}
				
				return false;
			}
		});
		mGallery.setCallbackDuringFling(false);
		mGallery.setOnItemSelectedListener(new YGGallery.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id, int origin) {
				YGGalleryAdapter ga = ((YGGalleryAdapter) parent.getAdapter());
				int len = ga.getCount();
				
				// In endless mode the first and last adapter slots act as wrap points: with len 7,
				// selecting 0 jumps to 5 and selecting 6 jumps to 1, so only positions 1 to 5 stay
				// selected.
				if (mGallery.isEndless()) 
				{
					if (position < 1)
					{
						// select item on right-most of list
						position = len - 2;
						parent.setSelection(position);
					} 
					else if (position > len - 2)
					{
						// select item on left-most of list
						position = 1;
						parent.setSelection(position);
					}
				}
				
				// Records the corrected position, which getTrackingTag and the go button read
				// through getCurrentItem.
				ga.setCurrentPosition(position);
				
				// origin 0: icon clicked, origin 1: gallery selected
				if (origin == YGGallery.ORIGIN_INDICATOR)
					YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".gallery.icon.click." + getTrackingTag(), "", System.currentTimeMillis());
				else if (origin == YGGallery.ORIGIN_SLIDE)
					YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".gallery.select." + getTrackingTag(), "", System.currentTimeMillis());
			}
			
		});
		
		sendMessage(MSG_LOAD_GALLERY_CONTENTS);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	switch (requestCode)
    	{
    	// After the user flow succeeds, its registration flag and token are copied into this
    	// activity's own result; any other result code sets no result. data is read without a null
    	// check.
    	case YGBaseActivity.ACT_USER_FLOW:
    		if (resultCode == RESULT_OK)
    		{
    			// process after successful registration
    	    	Uri uri = Uri.parse("content://dummy");
    	    	// The intent is only a carrier for the extras copied below.
    	    	Intent resultIntent = new Intent(null, uri);    	    	
    	    	
    			boolean registered = data.getBooleanExtra("UserRegistered", false);
    			if (registered) {
    				resultIntent.putExtra("UserRegistered", true);
    			}

    			String token = data.getStringExtra("YoinkToken");
    			// An empty or missing token is left out rather than passed on.
    			if ((token != null) && (token.length() > 0)) {
    				resultIntent.putExtra("YoinkToken", token);
    			}
    			
    			setResult(RESULT_OK, resultIntent);
    		}
    		break;
    	    	
       	}
    
    }
    
   	/**
   	 * Returns the current gallery item's name in lower case, or null, which string concatenation
   	 * turns into "null" in log keys. Reads the gallery adapter, so it needs the list to have
   	 * loaded first.
   	 */
   	public String getTrackingTag ()
   	{
		YGGalleryAdapter ga = (YGGalleryAdapter) mGallery.getAdapter();
		AppProfile currentObj = (AppProfile) ga.getCurrentItem();
		String name = currentObj.getName();
		if (name != null) {
			name = name.toLowerCase();
		}
		return name;
   	}

   	
    /**
     * Number of items requested from the server and number of indicator slots.
     */
    private static final int VIEWPORT_NUM = 5;
    private void loadGalleryContents() {
    	if (mHasNetworkError) {
    		sendMessage(MSG_HIDE_ERROR);
    	}

    	sendMessage(MSG_SHOW_LOADING);
    	    	
    	// A second call while a request is in flight only shows the loading view again.
    	if (mRequestAppList == null) {
			mRequestAppList = mApp.getRequestFactory().createRequestGetAppList(this, "featured", VIEWPORT_NUM);
			mRequestAppList.submit();
    	}
    }

    /**
     * Message ids understood by sendMessage; any other id is ignored.
     */
    private static final int MSG_SHOW_FEED_OVERLAY 		= 1;
    private static final int MSG_LOAD_GALLERY_CONTENTS 	= 2;
    private static final int MSG_SHOW_LOADING			= 3;
    private static final int MSG_HIDE_LOADING			= 4;
    private static final int MSG_ENABLE_GO_BTN 			= 5;
    private static final int MSG_DISABLE_GO_BTN 		= 6;
    private static final int MSG_SHOW_ERROR 			= 7;
    private static final int MSG_HIDE_ERROR 			= 8;
    private static final int MSG_HIDE_FEED_OVERLAY		= 9;
    private static final int MSG_SHOW_JOIN_BTN			= 10;
    private static final int MSG_HIDE_JOIN_BTN			= 11;
    private static final int MSG_DISABLE_PROFILE_BTN 	= 12;
    private static final int MSG_ENABLE_PROFILE_BTN 	= 13;
    private static final int MSG_DISABLE_FRIEND_BTN 	= 14;
    private static final int MSG_ENABLE_FRIEND_BTN 		= 15;

    /**
     * Runs the matching view change right away on the calling thread; nothing is queued.
     */
    public void sendMessage(int msgId)
	{
		switch (msgId)
		{
		case MSG_SHOW_FEED_OVERLAY:
			showFeedOverlay();
			break;
			
		case MSG_LOAD_GALLERY_CONTENTS:
			loadGalleryContents();
			break;
			
		case MSG_SHOW_LOADING:
			showLoadingScreen();
			break;

		case MSG_HIDE_LOADING:
			hideLoadingScreen();
			break;

		case MSG_ENABLE_GO_BTN:
			enableGoButton();
			break;

		case MSG_DISABLE_GO_BTN:
			disableGoButton();
			break;

		case MSG_SHOW_ERROR:
			showErrorScreen();
			break;

		case MSG_HIDE_ERROR:
			hideErrorScreen();
			break;
			
		case MSG_HIDE_FEED_OVERLAY:
			hideFeedOverlay();
			break;			
			
		case MSG_SHOW_JOIN_BTN:
			showJoinButton();
			break;

		case MSG_HIDE_JOIN_BTN:
			hideJoinButton();
			break;

		case MSG_DISABLE_PROFILE_BTN:
			disableProfileButton();
			break;

		case MSG_ENABLE_PROFILE_BTN:
			enableProfileButton();
			break;

		case MSG_DISABLE_FRIEND_BTN:
			disableFriendButton();
			break;

		case MSG_ENABLE_FRIEND_BTN:
			enableFriendButton();
			break;

		}
	}
    
    /**
     * A disabled go button is tinted with the same colour as unselected indicator icons;
     * enableGoButton removes the tint.
     */
    private void disableGoButton ()
    {
   		((ImageButton)findViewById(R.id.btn_go_button)).setEnabled(false);
		((ImageButton)findViewById(R.id.btn_go_button)).setColorFilter(getResources().getColor(R.color.mm_indicator_unselected));
    }

    private void enableGoButton ()
    {
   		((ImageButton)findViewById(R.id.btn_go_button)).setEnabled(true);
		((ImageButton)findViewById(R.id.btn_go_button)).clearColorFilter();
    }
    
    /**
     * Profile and friends buttons swap to separate disabled images instead of a tint.
     */
    private void disableProfileButton ()
    {
   		((ImageButton)findViewById(R.id.btn_profile)).setEnabled(false);
		((ImageButton)findViewById(R.id.btn_profile)).setImageResource(R.drawable.mainmenu_btn_profile_disabled);
    }

    private void enableProfileButton ()
    {
   		((ImageButton)findViewById(R.id.btn_profile)).setEnabled(true);
		((ImageButton)findViewById(R.id.btn_profile)).setImageResource(R.drawable.mainmenu_btn_profile);
    }
    
    private void disableFriendButton ()
    {
   		((ImageButton)findViewById(R.id.btn_friend_list)).setEnabled(false);
		((ImageButton)findViewById(R.id.btn_friend_list)).setImageResource(R.drawable.mainmenu_btn_friends_disabled);
    }

    private void enableFriendButton ()
    {
   		((ImageButton)findViewById(R.id.btn_friend_list)).setEnabled(true);
		((ImageButton)findViewById(R.id.btn_friend_list)).setImageResource(R.drawable.mainmenu_btn_friends);
    }

    private void hideErrorScreen ()
    {
    	mHasNetworkError = false;
    	((ImageView)findViewById(R.id.iv_network_error)).setVisibility(View.INVISIBLE);
    }
    
	private void showErrorScreen ()
	{
    	mHasNetworkError = true;
		((ImageView)findViewById(R.id.iv_network_error)).setVisibility(View.VISIBLE);
	}
    
    /**
     * Both the button and its wrapper group change together, so the wrapper never shows without
     * the button.
     */
    private void showJoinButton ()
    {
    	((ImageButton)findViewById(R.id.btn_join)).setVisibility(View.VISIBLE);
    	((RelativeLayout)findViewById(R.id.grp_join_wrapper)).setVisibility(View.VISIBLE);
    }

    private void hideJoinButton ()
    {
    	((ImageButton)findViewById(R.id.btn_join)).setVisibility(View.INVISIBLE);
    	((RelativeLayout)findViewById(R.id.grp_join_wrapper)).setVisibility(View.INVISIBLE);
    }
    
	private void showLoadingScreen() 
	{
		isLoading = true;
		((RelativeLayout)findViewById(R.id.grp_loading)).setVisibility(View.VISIBLE);
	}

	private void hideLoadingScreen() 
	{
		if (isLoading)
		{
			((RelativeLayout)findViewById(R.id.grp_loading)).setVisibility(View.INVISIBLE);
			isLoading = false;
		}
	}

	/**
	 * Builds and shows the overlay only when none exists; the dismiss listener is what makes a
	 * later call build it again.
	 */
	protected void showFeedOverlay ()
	{
		if (mFeedOverlay == null)
		{
			mFeedOverlay = new FeedOverlay(this, false);
			// layout slots: 1 = feed screen, 2 = feed item, 3 = leaderboard screen
			mFeedOverlay.setLayoutResource(1, mID_LAYOUT_FEED_SCREEN);
			mFeedOverlay.setLayoutResource(2, mID_LAYOUT_FEED_ITEM);
			mFeedOverlay.setLayoutResource(3, mID_LAYOUT_LEADERBOARD_SCREEN);
			mFeedOverlay.setOnDismissListener(mlistenerOnDismiss);
			
			mFeedOverlay.show();
		}
	}
	
	/**
	 * Clearing mFeedOverlay is left to the dismiss listener set in showFeedOverlay.
	 */
	protected void hideFeedOverlay ()
	{
		if (mFeedOverlay != null)
		{
			mFeedOverlay.dismiss();
		}
	}
	
	/**
	 * Holds the loaded profiles; both the gallery and the indicator adapters are built over this
	 * same list.
	 */
	private ArrayList<AppProfile> mItems = new ArrayList<AppProfile>();

	/**
	 * Needs a non-null result that is a JSONArray; with a null result nothing changes, so the
	 * loading view stays up and the go button stays disabled.
	 */
	private void onAppListLoadedFromServer (WSRequest request) {
		Object result = request.getResult();

		if (result != null) 
		{
			AppProfileArray profileListResult = new AppProfileArray((JSONArray) result);
			int len = profileListResult.length();
			
			for (int i = 0; i < len; i++) 
			{
				AppProfileObject appObject = profileListResult.get(i);
				mItems.add(new AppProfile(appObject));
			}

			// setup game gallery
			YGGalleryAdapter adapter = new YGGalleryAdapter(this, mItems, R.layout.main_menu_gallery_item) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) 
				{
					if (convertView == null) {
						convertView = getInflater().inflate(R.layout.main_menu_gallery_item, null);
					}

					AppProfile dataItem = (AppProfile)getItem(position);
					
					// load image
					String url = dataItem.getTitleScreenshotUrl();
					Drawable d = fetchImage(url);
					
					if (d == null) {
						d = getResources().getDrawable(R.drawable.mainmenu_gallery_item_bg);
					}
					
					ImageView screenshot = (ImageView)convertView.findViewById(R.id.iv_screenshot);
					screenshot.setImageDrawable(d);
					screenshot.setScaleType(ImageView.ScaleType.FIT_XY);
					
					return convertView;
				}
			};

			mGallery.setAdapter(adapter);
			
			
			// setup indicator
			YGGalleryAdapter indicatorAdapter = new YGGalleryAdapter(this, mItems, R.layout.main_menu_indicator_item) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) 
				{
					if (convertView == null) {
						convertView = getInflater().inflate(R.layout.main_menu_indicator_item, null);
					}

					AppProfile item = (AppProfile)getItem(position);
					AsyncImageView imageView = (AsyncImageView)convertView.findViewById(R.id.imgView);
					
					// load image
					String url = item.getAppIconUrl();
					imageView.fetch(url, mApp);
					
					imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					
					return convertView;
				}
			};
			
			mIndicator.setAdapter(indicatorAdapter);
			// The previously selected icon loses its zoom and is tinted again, while the new one
			// is untinted and zoomed.
			mIndicator.setOnIndicatorItemSelectedListener(new OnIndicatorItemSelected() {
				@Override
				public void onIndicatorItemSelected(View currentView, View lastView) {

					if (lastView != null) {
						lastView.clearAnimation();
												
						// reset effect
						setColorFilter(lastView);
					}
					
					clearColorFilter(currentView);
					
					currentView.startAnimation(mAnimZoomIn);
				}
			});

			// Runs once, after the indicator first lays out its children: it removes itself at
			// once, tints every icon, then selects the gallery's endless offset so both widgets
			// start on the same item.
			ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					ViewTreeObserver vto = mIndicator.getViewTreeObserver();
					vto.removeGlobalOnLayoutListener(this);
					
					int childLen = mIndicator.getChildCount();
					for (int i = 0; i < childLen; i++)
					{
						View child = mIndicator.getChildAt(i);
						setColorFilter(child);
					}
					
					if (childLen > 0)
					{	
						mIndicator.setSelection(mGallery.getEndlessOffset());
					}
				}
			};

			mIndicator.getViewTreeObserver().addOnGlobalLayoutListener(listener);
			// Linking the indicator lets the gallery report selections from icon taps as well as
			// slides.
			mGallery.setIndicator(mIndicator);
			
			// Loading view and go button change only after both adapters are set.
			sendMessage(MSG_HIDE_LOADING);
			sendMessage(MSG_ENABLE_GO_BTN);
		}
	}
	
	/**
	 * Tints the icon inside an indicator item; a null view or a view without that child is
	 * skipped.
	 */
	private void setColorFilter (View view) {
		if (view != null) {
			ImageView iv = (ImageView)view.findViewById(R.id.imgView);
			if (iv != null) {
				iv.setColorFilter(getResources().getColor(R.color.mm_indicator_unselected));
			}
		}
	}
	
	private void clearColorFilter (View view) {
		if (view != null) {
			ImageView iv = (ImageView)view.findViewById(R.id.imgView);
			if (iv != null) {
				iv.clearColorFilter();
			}
		}
	}

	/**
	 * Open image requests keyed by URL string; an entry is added in fetchImage and removed when
	 * its response or error arrives, and an empty map is one condition for refreshing the gallery.
	 */
	private HashMap<String, ImageRequest> mRequestObjects = new HashMap<String, ImageRequest>();
	protected boolean mPendingOnDataReceivedCallback = false;
	/**
	 * Gallery refreshes are held back until no image request is still open and the gallery is not
	 * being touched. Otherwise mPendingOnDataReceivedCallback is set and the touch listener
	 * retries on ACTION_UP, as receivedError does for an image. The refresh is posted so
	 * notifyDataSetChanged runs after the current callback returns.
	 */
	private void onImageReceived () {
		if (!mGallery.isTouched() && mRequestObjects.size() == 0) {
			final BaseAdapter adapter = (BaseAdapter) mGallery.getAdapter();
			mGallery.post(new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
			
			mPendingOnDataReceivedCallback = false;
		}
		else {
			mPendingOnDataReceivedCallback = true;
		}
	}
	
	@Override
	public void receivedResponse (WSRequest request)
	{
		// The app-list request is told apart by identity; every other request is treated as an
		// image request.
		if (request == mRequestAppList)
		{
			onAppListLoadedFromServer(request);
			mRequestAppList = null;
		}
		else {
			// The URI string must equal the key used in fetchImage, since the entry is looked up
			// and removed by it.
			URI uri = request.getURI();
			if (uri != null) {
				String url = uri.toString();
				ImageRequest iRequest = mRequestObjects.remove(url);
				ImageFetchCallback callback = iRequest.mCallback;
				
				Object result = request.getResult();
				if (callback != null) {
					// The callback stores the bytes in the cache, so the refresh from
					// onImageReceived makes getView find a cache hit for this URL.
					callback.onImageFetchSuccess(result);
				}
				
				iRequest.mRequest = null;
		
				onImageReceived();
			}
		}
	}

	@Override
	public void receivedError (WSRequest request)
	{
		if (request == mRequestAppList)
		{
			request.getResult();
			// Clearing the field lets the retry in onStart submit a fresh request.
			sendMessage(MSG_HIDE_LOADING);
			sendMessage(MSG_SHOW_ERROR);
			mRequestAppList = null;
		}
		else {
			URI uri = request.getURI();
			if (uri != null) {
				String url = uri.toString();
				ImageRequest iRequest = mRequestObjects.remove(url);
				// The gallery keeps the placeholder for that URL. A refresh held back while this
				// request was open is done now, or the images cached meanwhile are never shown.
				iRequest.mRequest = null;
				if (mPendingOnDataReceivedCallback)
					onImageReceived();
			}
		}
	}

	/**
	 * Public with a single View argument, the form a layout's click attribute calls; each branch
	 * logs a click before acting.
	 */
	public void mainMenuAction (View view)
	{
	    if (view.getId() == R.id.btn_go_button)
	    {
	    	YGGalleryAdapter ga = (YGGalleryAdapter) mGallery.getAdapter();
	    	AppProfile currentObj = (AppProfile) ga.getCurrentItem();
			// Launches whatever action the currently selected profile carries through the
			// application.
			ActionObject action = currentObj.getActionObject();
			YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".go.click." + getTrackingTag(), "", System.currentTimeMillis());
			mApp.doAction(this, action);
			
		} else if (view.getId() == R.id.btn_profile)
		{
			YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".my_profile.click", "", System.currentTimeMillis());
			
			Intent intent = new Intent(this, UserProfileActivity.class);
			startActivity(intent);
		}
		else if (view.getId() == R.id.btn_friend_list)
		{
			YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".friends.click", "", System.currentTimeMillis());
			
			Intent intent = new Intent(this, FriendsManagerActivity.class);
			intent.putExtra("DefaultListType", "suggested");
			startActivity(intent);
		}
		else if (view.getId() == R.id.btn_feedback)
		{
			YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".feedback.click", "", System.currentTimeMillis());

			// The player is used for the subject without a null check.
			Player me = mApp.getPlayer();

			// format for to: <mailto:{addr}>
			String to = "mailto:" + getResources().getString(R.string.feedback_to_address);
			Uri uri = Uri.parse(to);
			Intent intent = new Intent(Intent.ACTION_SENDTO, uri);

			// subject with player nickname
			String strFmt = mApp.getString(R.string.feedback_subject);
			String strSubj = String.format(strFmt, me.getNickname());
			intent.putExtra(Intent.EXTRA_SUBJECT, strSubj);

			// app info
			strFmt = mApp.getString(R.string.feedback_body_app_info);
			// The body format gets, in order, app name, app version, device maker, model and SDK
			// string.
			String strBody = String.format(strFmt, mApp.getAppName(), mApp.getAppVersion(), Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK);
			intent.putExtra(Intent.EXTRA_TEXT, strBody);

			// launch
			try {
				startActivity(intent);
			}
			catch (ActivityNotFoundException e)
			{
				// push up a toast to tell user no activity handles this
				String msg = getResources().getString(R.string.error_no_activity);
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			}
		}
		else if (view.getId() == R.id.btn_join)
		{
			YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".join.click", "", System.currentTimeMillis());
			mApp.openUserFlow(this);
		}
	}
	
	/**
	 * Dismisses the feed overlay before finishing so it is not left over the closing activity.
	 */
	private void cleanupAndFinish() {
		YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".close.click", "", System.currentTimeMillis());
		sendMessage(MSG_HIDE_FEED_OVERLAY);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// The default back handling still runs after finish is requested, and its result is
			// returned.
			cleanupAndFinish();
			ret = super.onKeyDown(keyCode, event);
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}

		return ret;
	}

	/**
	 * Pairs an open request with the callback that handles its bytes; mRequest is set to null once
	 * the request has answered.
	 */
	private class ImageRequest {
		public WSRequest mRequest;
		public ImageFetchCallback mCallback;
		
		public ImageRequest(WSRequest request, ImageFetchCallback callback) {
			mRequest = request;
			mCallback = callback;
		}
	}

	/**
	 * Only writes the downloaded bytes into the cache under its URL; views are redrawn by the
	 * refresh in onImageReceived, not here, and an error needs no action.
	 */
	private class CacheOnlyCallback implements ImageFetchCallback {
		private String mUrl = null;
		
		public CacheOnlyCallback(String url) {
			mUrl = url;
		}

		@Override
		public void onImageFetchSuccess(Object result) {
			byte[] bmData = (byte[]) result;
			mBitmapCache.setCacheImage(mUrl, bmData);
		}

		@Override
		public void onImageFetchError(Object result) {
		}
		
	}
}
