package com.telsatia.lib.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.telsatia.lib.R;
import com.telsatia.lib.adapter.FeedArrayAdapter;
import com.telsatia.lib.database.FeedCacheUpdateService;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.manager.YGPlatformEventManager;
import com.telsatia.lib.model.Feed;
import com.telsatia.lib.widget.AsyncImageView;
import com.telsatia.lib.widget.YGPlatformEvent;
import com.telsatia.lib.ws.model.FeedArray;
import com.telsatia.lib.ws.model.FeedObject;
import com.telsatia.lib.ws.request.WSRequest;
import com.telsatia.lib.ws.request.WSRequestFactory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class provides an overlay which consists of dropdown list showing the feeds and Nom's main menu. 
 */
public class FeedOverlay extends Dialog implements WSRequest.IWSRequestCallback {
	public static final String LOG_TAG_PREFIX = "feed";
	
	public static final int LAYOUT_FEED_SCREEN = 1;
	public static final int LAYOUT_FEED_ITEM = 2;
	public static final int LAYOUT_LEADERBOARD_SCREEN = 3;
	
	private static final int NUM_FEEDS_IN_ROTATOR = 5;
	private static final int NUM_IN_FEED_LIST = 20;

	/**
	 * feed screen layout resource id.
	 */
	protected int mID_LAYOUT_FEED_SCREEN = R.layout.feed_overlay_screen;
	/**
	 * The resource id of the feed list item's layout. The list item layout defines how a feed will be displayed in the list.
	 */
	protected int mID_LAYOUT_FEED_ITEM = R.layout.feed_item_in_slide;

	protected int mID_LAYOUT_LEADERBOARD_SCREEN = R.layout.leaderboard_screen;

	
	/**
	 * Container of a rotating feeds.
	 */
	private RelativeLayout mrlFeedRotator = null;
	/**
	 * Rotator displaying most recent feeds in turn.
	 */
	private ViewFlipper mflipperFeed = null;
	/**
	 * Container of a ListView showing recent feeds.
	 */
	private RelativeLayout mrlFeedList = null;
	/**
	 * ListView of recent feeds.
	 */
	private ListView mlvFeeds = null;
	/**
	 * Adapter for the list of feeds.
	 */
	FeedArrayAdapter mlvAdapter = null;
	/**
	 * The container of main menu button.
	 */
	private LinearLayout mbtnMainMenu = null;
	/**
	 * The container of paid ads and free ads.
	 */
	private RelativeLayout mrlAds = null;
	
	private ImageButton mbtnCloseAds = null;
	
	private AdView madmobView = null;
	private AdRequest madmobRequest = null;
	/**
	 * Message shown when no ad could be received.
	 */
	private TextView mtvAdsMsg = null;
	private ImageView mivPaidAds = null;
	
	/**
	 * Parent activity.
	 */
	Activity mParent = null;
	/**
	 * Array of recent feeds.
	 */
	ArrayList<Feed> mFeeds;
	
	private int mAppId = 0;
	private boolean mWithNom = true;
	
	/**
	 * Request object for loading feeds from server
	 */
	private WSRequest mrequestFeeds = null;
	
	/**
	 * Listener for AdMob events.
	 */
	AdListener mlistenerAds = new AdListener() {

		public void onDismissScreen(Ad arg0) {
		}

		public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
			// Shows the AdMob error code's name in place of an ad.
			mtvAdsMsg.setText(arg1.toString());
		}

		public void onLeaveApplication(Ad arg0) {
		}

		public void onPresentScreen(Ad arg0) {
		}

		// The close button becomes visible only after an ad has actually arrived.
		public void onReceiveAd(Ad arg0) {
			mbtnCloseAds.setVisibility(View.VISIBLE);
			mtvAdsMsg.setText(null);
		}

	};
		
	/**
	 * Handler for the thread to update the cache with new feeds.
	 */
	private Handler mhandlerUpdateCache = new Handler() {
		// Only a message with what 0 reloads the cache into the list and rotator; other values are
		// ignored. The Handler is bound to the looper of the thread that creates the overlay.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				refreshFeeds();
				break;
			}
		}
	};
	/**
	 * Listener for click event on individual feed objects.
	 * Each feed object is associated with an action. Actions define what the targets will be when the user click on the object. 
	 */
	AdapterView.OnItemClickListener mlistenerOnFeedItemClick = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Feed feed = (Feed)parent.getItemAtPosition(position);
			if (feed != null) {								
				int action = feed.getFeedAction();
				// Action 1 opens a leaderboard only when the feed's appid equals this app's id. A
				// feed without params or pic yields appId 0 and matches only when mAppId is 0.
				if (action == FeedObject.ACTION_LEADERBOARD) {
					int lbid = 0;
					int appId = 0;
					
					JSONObject params = feed.getFeedActionParamsInJSON();
					if (params != null) {
						JSONObject pics = params.optJSONObject("pic");
						if (pics != null) {
							lbid = pics.optInt("lbid");
							appId = pics.optInt("appid");
						}
					}
					
					if (appId == mAppId) {
						openLeaderboard(lbid);
					}
				} else if (action == FeedObject.ACTION_APP) {
					int appId = 0;
					
					JSONObject params = feed.getFeedActionParamsInJSON();
					if (params != null) {						
						JSONObject pics = params.optJSONObject("pic");
						if (pics != null) {
							appId = pics.optInt("appid");
						}
					}

					// Action 3 opens a profile only for another app with a positive id.
					if (appId > 0 && appId != mAppId) {
						openAppProfile(appId);
					}
				} else if (action == FeedObject.ACTION_FRIENDS) {
					String fm_type = null;
					JSONObject params = feed.getFeedActionParamsInJSON();
					if (params != null) {						
						JSONObject pics = params.optJSONObject("pic");
						if (pics != null) {
							// org.json's optString returns an empty string for a missing key, so
							// fm_type is null only when params or pic is absent.
							fm_type = pics.optString("fm_type");
						}
					}
					openFriendsManager(fm_type);					
				}
			}
		}
	};
				
	/**
	 * Constructs and initializes the feed overlay and sets it to show the feed list. Note that the time of the displayed feeds may not
	 * be accurate because the most up-to-date feeds have not been loaded. 
	 * @param parent The parent activity of the overlay
	 * @param feeds The feed array object.
	 */
	public FeedOverlay(Activity parent, ArrayList<Feed> feeds) {
		super(parent, R.style.Theme_SlideInDialog);

		mParent = parent;
		mFeeds = feeds;
		
		// This constructor neither reads the cache nor contacts the server. The rotator stays
		// empty until a server load completes, and the main menu button is shown.
		init();
	}
	
	/**
	 * Constructs the feed overlay to show the feed list.
	 * @param parent The parent activity
	 * @param withMainButton Whether to show Nom's main menu button.
	 */
	public FeedOverlay(Activity parent, boolean withMainButton) {
		super(parent, R.style.Theme_SlideInDialog);
		
		mParent = parent;
		mFeeds = new ArrayList<Feed>();
		// Must be set before init, because init reads it to show or hide the main menu button.
		mWithNom = withMainButton;

		// init must run before refreshFeeds, which needs the flipper and the list adapter that
		// init creates.
		init();
		refreshFeeds();
		loadFeedsFromServer();
	}
	
	/**
	 * Constructs and initializes the feed overlay with main menu button.
	 * @param parent The parent activity
	 */
	public FeedOverlay(Activity parent) {
		this(parent, true);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Send platform event for start
		if (mParent != null) {
			YGApplication app = (YGApplication)mParent.getApplication();
			YGPlatformEventManager manager = app.getPFEventManager();
			if (manager != null) {
				// Platform event code 1 marks the start; onStop raises code 2. The log key becomes
				// "feed.start".
				manager.raisePlatformEvent(this, YGPlatformEvent.PF_EVENT_OPEN_FEEDS, null);
			}
		}
		
		// Add log
		YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".start", "", System.currentTimeMillis());
	}
	
	@Override
	protected void onStop() {
		// Send platform event for stop
		if (mParent != null) {
			YGApplication app = (YGApplication)mParent.getApplication();
			YGPlatformEventManager manager = app.getPFEventManager();
			if (manager != null) {
				manager.raisePlatformEvent(this, YGPlatformEvent.PF_EVENT_CLOSE_FEEDS, null);
			}
		}
		
		// Add log
		YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".end", "", System.currentTimeMillis());
		
		super.onStop();
	}

	@Override
	public void dismiss() {
		// Stop receiving callback when the request fails or succeeds.
		if (mrequestFeeds != null) {
			// Cancelled so the callbacks no longer fire after the dialog is gone; cleared as they
			// would have, so an expand after the next show loads again.
			mrequestFeeds.cancel();
			mrequestFeeds = null;
		}
		
		madmobView.stopLoading();
		super.dismiss();
	}

	/**	
	 * Initializes the UI and gets references to all UI objects. 
	 */
	private void init() {
		
		setContentView(mID_LAYOUT_FEED_SCREEN);
		YGApplication app = (YGApplication)mParent.getApplication();
		mAppId = app.getAppId();

		mrlFeedRotator = (RelativeLayout)findViewById(R.id.grp_feed_rotator);
		mrlFeedRotator.setOnTouchListener(new View.OnTouchListener() {
			
			// Consumes every touch on the rotator container so it is not passed on to the parent
			// activity by dispatchTouchEvent.
			public boolean onTouch(View view, MotionEvent ev) {
				return true;
			}
		});
		mrlFeedList = (RelativeLayout)findViewById(R.id.grp_feed_list);
		mrlFeedList.setOnTouchListener(new View.OnTouchListener() {
			
			// Consumes every touch on the list container for the same reason, so taps between list
			// items do not reach the activity underneath.
			public boolean onTouch(View view, MotionEvent ev) {
				return true;
			}
		});
		// the feed list		
		mlvFeeds = (ListView)findViewById(R.id.lv_feeds);
		mlvAdapter = new FeedArrayAdapter(mParent.getApplication(), mFeeds, mID_LAYOUT_FEED_ITEM);
		mlvFeeds.setAdapter(mlvAdapter);
		mlvFeeds.setOnItemClickListener(mlistenerOnFeedItemClick);
		
		mbtnMainMenu = (LinearLayout)findViewById(R.id.grp_main_menu);
		if (mWithNom) {
			mbtnMainMenu.setVisibility(View.VISIBLE);
		} else {
			mbtnMainMenu.setVisibility(View.GONE);
		}
		
		ImageButton btn = (ImageButton)findViewById(R.id.iv_main_menu_logo);
		btn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				openMainMenu();
			}
		});
		
		mflipperFeed = (ViewFlipper)findViewById(R.id.flipper_feeds);
		hideFeedList();
		
		ImageButton btn1 = (ImageButton)findViewById(R.id.btn_expand_feeds);
		btn1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				loadFeedsFromServer();
				showFeedList();		
				
				// Add Log
				YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".feed.click.show", "", System.currentTimeMillis());
			}
		});
		
		ImageButton btn2 = (ImageButton)findViewById(R.id.btn_hide_feeds);
		btn2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				hideFeedList();
				
				// Add Log
				YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".feed.click.hide", "", System.currentTimeMillis());
			}
		});
		
		mivPaidAds = (ImageView)findViewById(R.id.iv_paid_ads);
		mivPaidAds.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				openMainMenu();
			}
		});
		mrlAds = (RelativeLayout)findViewById(R.id.grp_ads_rotator);
		
		mbtnCloseAds = (ImageButton)findViewById(R.id.btn_close_ads);
		mbtnCloseAds.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".noads.click", "", System.currentTimeMillis());
				openMainMenu();
			}
		});

		RelativeLayout rlAds = (RelativeLayout)findViewById(R.id.admob_ads);
		mtvAdsMsg = (TextView)findViewById(R.id.tv_ads_message);
		
		madmobView = new AdView(mParent, AdSize.BANNER, app.getAdMobId());
		RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		madmobView.setLayoutParams(lparams);
		madmobRequest = new AdRequest();
				
		madmobView.setAdListener(mlistenerAds);
		rlAds.addView(madmobView);
		
		// Runs after hideFeedList, so for unregistered players the ads container replaces the
		// rotator that hideFeedList just made visible.
		switchFeedRotator();
	}
	
	/**
	 * Sets the layout resource of a certain type. 
	 * @param resourceType The type of the resource to be set
	 * @param resId The resource id
	 */
	public void setLayoutResource(int resourceType, int resId) {
		// init and the rotator read the feed screen and item layouts, so a changed one builds the
		// overlay again.
		boolean rebuild = (resourceType == LAYOUT_FEED_SCREEN && resId != mID_LAYOUT_FEED_SCREEN)
				|| (resourceType == LAYOUT_FEED_ITEM && resId != mID_LAYOUT_FEED_ITEM);
		switch (resourceType) {
		case LAYOUT_FEED_SCREEN:
			mID_LAYOUT_FEED_SCREEN = resId;
			break;
		case LAYOUT_FEED_ITEM:
			mID_LAYOUT_FEED_ITEM = resId;
			break;
		case LAYOUT_LEADERBOARD_SCREEN:
			mID_LAYOUT_LEADERBOARD_SCREEN = resId;
			break;
		}
		if (rebuild) {
			madmobView.stopLoading();
			init();
			fillFeedRotator();
		}
	}
	
	/**
	 * Switches the rotating feed to paid ads if the player has not registered.
	 */
	public void switchFeedRotator() {
		YGApplication app = (YGApplication)mParent.getApplication();
				
		// Registered players see the rotator with AdMob loading stopped. Others see the ads
		// container, holding an AdMob banner when ads are allowed and the paid-ads image
		// otherwise.
		if (app.isRegisteredPlayer() > 0) {
			mrlFeedRotator.setVisibility(View.VISIBLE);
			madmobView.stopLoading();
			mrlAds.setVisibility(View.GONE);
		} else {
			if (app.canShowAds()) {
				madmobView.loadAd(madmobRequest);
				madmobView.setVisibility(View.VISIBLE);
			} else {
				mivPaidAds.setVisibility(View.VISIBLE);
				madmobView.stopLoading();
				madmobView.setVisibility(View.GONE);
			}
			
			mrlAds.setVisibility(View.VISIBLE);
			mrlFeedRotator.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets a feed array to this overlay. 
	 * @param feeds The feed array.
	 */
	public void setFeeds(ArrayList<Feed> feeds) {
		mFeeds = feeds;
		// The list's adapter and the rotator are built again on the new array.
		mlvAdapter = new FeedArrayAdapter(mParent.getApplication(), mFeeds, mID_LAYOUT_FEED_ITEM);
		mlvFeeds.setAdapter(mlvAdapter);
		fillFeedRotator();
	}
	
	/**
	 * Loads all available feeds from cache. 
	 * The cache is updated by a background thread.
	 */
	private void loadCachedFeeds() {
		YGApplication app = (YGApplication)mParent.getApplication();
		Cursor cur = app.getReadableDatabase().query("feeds", null, null, null, null, null, null);
		if (cur == null) {
			return;			
		} else if (cur.moveToFirst()) {
			mFeeds.clear();
			
			int feed_id = cur.getInt(cur.getColumnIndex("feed_id"));
			int type = cur.getInt(cur.getColumnIndex("type"));
			String params = cur.getString(cur.getColumnIndex("params"));
			String message = cur.getString(cur.getColumnIndex("message"));
			String photo_url = cur.getString(cur.getColumnIndex("photo_url"));
			long created_time = cur.getLong(cur.getColumnIndex("created_time"));
			long modifieded_time = cur.getLong(cur.getColumnIndex("modifieded_time"));
			long server_time = cur.getLong(cur.getColumnIndex("server_time"));

			Feed feed = new Feed();
			feed.setId(feed_id);
			feed.setFeedAction(type);
			feed.setFeedActionParams(params);
			feed.setMessage(message);
			feed.setPhotoUrl(photo_url);
			feed.setCreatedTime(created_time);
			feed.setModifiedTime(modifieded_time);
			feed.setFeededTime(server_time);
			mFeeds.add(feed);
			
			while (cur.moveToNext()) {
				feed_id = cur.getInt(cur.getColumnIndex("feed_id"));
				type = cur.getInt(cur.getColumnIndex("type"));
				params = cur.getString(cur.getColumnIndex("params"));
				message = cur.getString(cur.getColumnIndex("message"));
				photo_url = cur.getString(cur.getColumnIndex("photo_url"));
				created_time = cur.getLong(cur.getColumnIndex("created_time"));
				modifieded_time = cur.getLong(cur.getColumnIndex("modifieded_time"));
				server_time = cur.getLong(cur.getColumnIndex("server_time"));
				
				Feed f = new Feed();
				f.setId(feed_id);
				f.setFeedAction(type);
				f.setFeedActionParams(params);
				f.setMessage(message);
				f.setPhotoUrl(photo_url);
				f.setCreatedTime(created_time);
				f.setModifiedTime(modifieded_time);
				f.setFeededTime(server_time);
				mFeeds.add(f);
			}
		}
		cur.close();
	}
	
	/**
	 * Loads feeds from server.
	 */
	private void loadFeedsFromServer() {		
		// Only one feeds request is in flight at a time. The field is cleared in receivedResponse,
		// receivedError and dismiss, and stays null if the factory returns null, so the next
		// expand click retries.
		if (mrequestFeeds == null) {
			YGApplication app = (YGApplication)mParent.getApplication();
			
			WSRequestFactory requestFactory = app.getRequestFactory();
			// Asks for NUM_IN_FEED_LIST feeds for this app.
			mrequestFeeds = requestFactory.createRequestGetFeeds(this, app.getAppId(), NUM_IN_FEED_LIST);
			if (mrequestFeeds != null) {
				mrequestFeeds.submit();
			}
		}
	}
		
	/**
	 * The result is cast to JSONArray. Server feeds without a message are dropped. Created and
	 * modified times get the local arrival time, while the feeded time keeps the server's creation
	 * time.
	 */
	private void onFeedsLoadedFromServer(WSRequest requestFeeds) {
		Object result = requestFeeds.getResult();
		if (result != null) {
			FeedArray feeds = new FeedArray((JSONArray)result);
			
			if (feeds != null) {
				// Convert the feed array to a list of feeds used in Nom.
				int numFeeds = feeds.length();
				long modifieded_time = System.currentTimeMillis();

				ArrayList<Feed> aFeeds = new ArrayList<Feed>();
				for (int i = 0; i < numFeeds; i++) {
					FeedObject feed = feeds.get(i);
					if (feed != null) {
						String message = feed.getMessage();
						if (message != null) {
							Feed aFeed = new Feed();

							aFeed.setMessage(message);
							aFeed.setId(feed.getId());
							aFeed.setFeedAction(feed.getFeedAction());
							JSONObject actionParams = feed.getActionParams();
							if (actionParams != null) {
								aFeed.setFeedActionParams(actionParams.toString());
							}
							aFeed.setPhotoUrl(feed.getPhotoUrl());
							aFeed.setFeededTime(feed.getTimeCreated());

							aFeed.setCreatedTime(modifieded_time);
							aFeed.setModifiedTime(modifieded_time);
							aFeeds.add(aFeed);
						}
					}
				}
				
				// Update feeds cache
				FeedCacheUpdateService feedUpdateService = 
					new FeedCacheUpdateService((YGApplication)mParent.getApplication(), mhandlerUpdateCache, aFeeds);
				
				// The cache service receives mhandlerUpdateCache, which is how a finished cache
				// update reaches refreshFeeds.
				feedUpdateService.start();
			}
		}
		
	}
	
	/**
	 * Refreshes feeds in the feed list view and the flipper.
	 */
	private void refreshFeeds() {
		loadCachedFeeds();
		fillFeedRotator();
		mlvAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Fills the feed rotator with recent feeds.
	 */
	private void fillFeedRotator() {
		
		int numFeeds = mFeeds.size();
		// Caps the rotator at NUM_FEEDS_IN_ROTATOR; for example, 12 feeds give 5 rotator views
		// taken from the start of mFeeds.
		if (numFeeds > NUM_FEEDS_IN_ROTATOR) {
			numFeeds = NUM_FEEDS_IN_ROTATOR;
		}		
		
		LayoutInflater inflater = (LayoutInflater)mParent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Flipping is stopped before the views are removed and restarted once the new views are
		// added.
		mflipperFeed.stopFlipping();
		mflipperFeed.removeAllViews();
		for (int i = 0; i < numFeeds; i++) {
			Feed feed = mFeeds.get(i);
			if (feed != null) {

				RelativeLayout feedView = (RelativeLayout)inflater.inflate(mID_LAYOUT_FEED_ITEM, null);
				
				TextView tv = (TextView)feedView.findViewById(R.id.tv_feed_message);
				// Rotator items are fixed at two lines, with the rest cut off by an ellipsis.
				tv.setLines(2);
				tv.setEllipsize(TextUtils.TruncateAt.END);
				tv.setText(feed.getMessage());

				AsyncImageView iv = (AsyncImageView)feedView.findViewById(R.id.iv_photo);
				iv.fetch(feed.getPhotoUrl(), (YGApplication)mParent.getApplication());
				
				mflipperFeed.addView(feedView);
			}
		}
		mflipperFeed.startFlipping();
	}
		
	/**
	 * Displays the feed list using a slide-up animation.
	 */
	private void showFeedList() {
		if (mWithNom) {
			mbtnMainMenu.setVisibility(View.GONE);
		}
		
		// Show feed list
		Animation animIn = AnimationUtils.loadAnimation(getContext(), R.anim.push_up_in);
		animIn.setDuration(500);
		mrlFeedList.setAnimation(animIn);
		mrlFeedList.setVisibility(View.VISIBLE);
		
		// Hide the flipper
		mrlFeedRotator.setVisibility(View.GONE);
		// The flipper is paused while the full list covers it and restarted in hideFeedList.
		mflipperFeed.stopFlipping();
		
	}
	
	/**
	 * Hides the feed list using a slide-out-down animation.
	 */
	private void hideFeedList() {		 
		mflipperFeed.setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.push_up_in));
		mflipperFeed.setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.push_up_out));
		mrlFeedRotator.setVisibility(View.VISIBLE);
		mflipperFeed.startFlipping();
		
		if (mWithNom) {
			mbtnMainMenu.setVisibility(View.VISIBLE);
		}
		
		Animation animOut = AnimationUtils.loadAnimation(getContext(), R.anim.push_down_out);
		animOut.setDuration(500);
		mrlFeedList.setAnimation(animOut);

		// Hide feed list
		mrlFeedList.setVisibility(View.GONE);
	}
	
	/**
	 * Opens Nom main menu activity.
	 */
	private void openMainMenu() {
		// Does nothing when the overlay was built without the main button, which also leaves the
		// paid-ads and close-ads clicks inert.
		if (mWithNom) {
			if (mParent == null) {
				Log.e("YG Platform", "Parent of Feed overlay is null.");
			} else  {
				Intent intent = new Intent(mParent, YGMainMenuActivity.class);
				mParent.startActivityForResult(intent, YGBaseActivity.ACT_MAIN_MENU);
				
				// Add Log
				YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".menu.click", "registered", System.currentTimeMillis());
			}
		}
	}
	
	/**
	 * Opens application's leaderboards.
	 * @param leaderboardId The id of the leaderboard to be shown.
	 */
	private void openLeaderboard(int leaderboardId) {
		Intent intent = new Intent(mParent, LeaderboardActivity.class);
		intent.putExtra("LayoutId", mID_LAYOUT_LEADERBOARD_SCREEN);
		// Leaderboard ids of 0 or less send no LeaderboardType extra.
		if (leaderboardId > 0) {
			intent.putExtra("LeaderboardType", leaderboardId);
		}
		mParent.startActivityForResult(intent, YGBaseActivity.ACT_LEADERBOARD);
	}
	
	private void openFriendsManager(String defaultList) {
		Intent intent = new Intent(mParent, FriendsManagerActivity.class);
		if (defaultList != null) {
			intent.putExtra("DefaultListType", defaultList);
		}
		mParent.startActivity(intent);
	}
	
	private void openAppProfile(int appId) {
		Intent intent = new Intent(mParent, AppProfileActivity.class);
		if (appId > 0) {
			intent.putExtra("AppId", appId);
		}
		mParent.startActivity(intent);
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Touches the dialog's own views leave unhandled are passed to the parent activity, so the
		// screen under the overlay stays usable.
		boolean processed = false;
		processed = super.dispatchTouchEvent(ev);
		if (!processed) {
			processed = mParent.dispatchTouchEvent(ev);
		}
		return processed;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Starts as true, so every key event not handed to the parent is reported as consumed.
		// This includes the search key. Back ACTION_DOWN closes the feed list if it is open and
		// otherwise goes to the parent; Back's ACTION_UP, on which the parent acts, goes to it too.
		boolean processed = true;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (mrlFeedList.getVisibility() 
						== View.VISIBLE) {
					hideFeedList();
				} else {
					processed = mParent.dispatchKeyEvent(event);
				}
			} else {
				processed = mParent.dispatchKeyEvent(event);
			}
		} else if (event.getKeyCode() != KeyEvent.KEYCODE_SEARCH) {
			// The search key is consumed here; all other keys go to the parent.
			processed = mParent.dispatchKeyEvent(event);
		} 

		return processed;
	}

	@Override
	public void receivedResponse(WSRequest request) {
		// Identity check: responses from any other request are ignored, and a cancelled or
		// replaced request cannot refill the list.
		if (request == mrequestFeeds) {
			onFeedsLoadedFromServer(request);
			mrequestFeeds = null;
		}
	}

	@Override
	public void receivedError(WSRequest request) {
		if (request == mrequestFeeds) {
			request.getResult();

			// Clearing the field lets the next expand click submit a fresh request.
			mrequestFeeds = null;
		}
	}
}
