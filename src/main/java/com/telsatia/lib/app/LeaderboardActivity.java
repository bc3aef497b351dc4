/*
 * Shows a player ranking read from a local SQLite cache, with tabs that pick the friends, global
 * or top10 table, a pulldown that picks the score type, and a flipper of "global #1" feed
 * messages, one per score type. onCreate runs init, which builds the views, calls
 * switchLeaderboard and starts the server request for the global tops. switchLeaderboard starts a
 * background cache update and reads the current cache at once; mhandlerCacheUpdated reads it again
 * when the update reports back. The tab listener, the pulldown listener, the cache loader and the
 * nickname dialog all share mLeaders, mLeaderboardTableName and mLeaderboardScoreType, and
 * mlvAdapter displays mLeaders. The server response overwrites the application's cached rank-1
 * Player objects and then redraws the feeds.
 */
package com.telsatia.lib.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.telsatia.lib.R;
import com.telsatia.lib.adapter.LeaderboardArrayAdapter;
import com.telsatia.lib.adapter.YGPulldownAdapter;
import com.telsatia.lib.animation.FeedBounceInterpolator;
import com.telsatia.lib.database.LeaderboardCacheUpdateService;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.manager.YGPlatformEventManager;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.model.Score;
import com.telsatia.lib.widget.YGNicknameDialog;
import com.telsatia.lib.widget.YGPlatformEvent;
import com.telsatia.lib.ws.model.LeaderboardScoreArray;
import com.telsatia.lib.ws.model.LeaderboardScoreObject;
import com.telsatia.lib.ws.request.WSRequest;
import com.telsatia.lib.ws.request.WSRequestFactory;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Leaderboard Activity showing the player's ranking.
 * Features:
 *   [leaderboard view switches; friends, global and top10]
 *   [score type selector]
 *   [global #1 feeds for each score type]
 */
public class LeaderboardActivity extends Activity implements WSRequest.IWSRequestCallback {

	// Log prefix for all logs originated from this activity if applicable
	private String mLogPrefix = "leaderboard";
	
	// Log sub strings for given type of interaction
	public static final String LOG_TAG_PREFIX = "leaderboard";
	public static final String LOG_TAG_SUB_FRIENDS = "friends";
	public static final String LOG_TAG_SUB_GLOBAL = "global";
	public static final String LOG_TAG_SUB_TOP10 = "top10";
	
	// for opening this screen
	public static final String LEADERBOARD_TYPE = "LeaderboardType";
	/**
	 * Intent extra keys read in init: LAYOUT_ID replaces the screen layout, and BG_NONE (boolean)
	 * makes the main_bg view transparent.
	 */
	public static final String LAYOUT_ID = "LayoutId";
	public static final String BG_NONE = "NoBackground";
	
	// tab ids of the leaderboard views: friends, global and top10
	public static final int LB_FRIENDS = R.id.tab_friends;
	/**
	 * Tab ids double as the radio button ids, so onCheckedChanged compares the checked id against
	 * them to choose the table name and row layout.
	 */
	public static final int LB_GLOBAL = R.id.tab_global;
	public static final int LB_TOP10 = R.id.tab_top10;
	
	/**
	 * Key of the extra in the result Intent set when the close button finishes the activity; in
	 * this class only CLICK_NEXT is ever put there.
	 */
	public static final String EXIT_TYPE = "ExitType";
	public static final int CLICK_BACK = 1;
	public static final int CLICK_NEXT = 2;
	
	// layout ids for the leaderboard screen and its items
	protected int mID_LAYOUT_LEADERBOARD_SCREEN = R.layout.leaderboard_screen;
	/**
	 * Row layouts: the friends tab uses the friend row, while the global and top10 tabs share the
	 * global row.
	 */
	protected int mID_LAYOUT_LEADERBOARD_ITEM_FRIEND = R.layout.leaderboard_item_friend;
	protected int mID_LAYOUT_LEADERBOARD_ITEM_GLOBAL = R.layout.leaderboard_item_global;
	
	// current layout item id of type LB_FRIENDS, LB_GLOBAL, LB_TOP10
	private int mItemLayoutId = mID_LAYOUT_LEADERBOARD_ITEM_FRIEND;
	
	// by default, initial view is "Friends" view
	private int mLeaderboardType = LB_FRIENDS;
	
	// by default, the friends table and score type 0
	private String mLeaderboardTableName = "leaderboard_scores";
	/**
	 * Score type, not a tab id; it becomes the SQL selection leaderboard_type='N', goes into the
	 * adapter and is written into the start and end log entries.
	 */
	private int mLeaderboardScoreType = 0;

	// default layout id
	private int mLayoutId = mID_LAYOUT_LEADERBOARD_SCREEN;
	
	// (Score Type,  Name)
	protected HashMap<Integer, String> mlbTypeNames = new HashMap<Integer, String>();
    
    // score types for the pulldown menu
	ArrayList<HashMap<String, Object>> mScoreTypes = new ArrayList<HashMap<String, Object>>();
    /**
     * Built in init from mScoreTypes, where each map holds "id" (the LB_TYPE score type) and
     * "text" (the LB_NAME value, used as a string resource id).
     */
    YGPulldownAdapter madapterScoreType = null;

	// Score type for score select spinner
    private long mCurScoreType;
	
	// leaderboard data
    private ArrayList<Player> mLeaders = new ArrayList<Player>();
	
	// view components
	private RadioGroup mLeaderboardTypeSelector;
	/**
	 * An ExpandableListView used as a pulldown; the layout may lack it, and then init skips all
	 * score type setup.
	 */
	private ExpandableListView mrgScoreTypeSelector;
	private ImageButton mbtnClose;
	private ListView mlvLeaderboard;
	private ViewFlipper mflpFeed;
	
	// web service requests
	private WSRequest mrequestGlobalRankTops;

	/**
	 * Recreated on each tab change because the row layout is a constructor argument; every
	 * instance is given the same mLeaders list, so refilling that list and calling
	 * notifyDataSetChanged updates the view.
	 */
	private LeaderboardArrayAdapter mlvAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// The window feature is requested here, before init calls setContentView, because
		// requestWindowFeature must precede setting the content.
		super.onCreate(savedInstanceState);
		
		// full screen
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		init();
		
		// Runs after init so that mLeaders and mlvAdapter exist when the dialog's confirm callback
		// patches the player's row.
		checkNickname();
	}
	
	@Override
	protected void onDestroy() {
		
		// A non-null field means the request is still outstanding, because both receivedResponse
		// and receivedError clear it.
		if (mrequestGlobalRankTops != null)
			mrequestGlobalRankTops.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		
		super.onStart();
		// raise event
		YGApplication yoink = ((YGApplication)this.getApplication());
		YGPlatformEventManager manager = yoink.getPFEventManager();
		if (manager != null) {
			manager.raisePlatformEvent(this, YGPlatformEvent.PF_EVENT_OPEN_LEADERBOARD, null);
		}
		
		// Logs the score type current at start; the end log in onPause uses the value after any
		// pulldown changes.
		YGLogManager.getInstance().addLog(mLogPrefix + ".start", "type:" + mLeaderboardScoreType, System.currentTimeMillis());
	}
	
	
	@Override
	protected void onPause() {

		
		// isFinishing separates a real exit from a plain pause, so the close event and the end log
		// are raised and posted only when the screen is leaving.
		if (isFinishing()) {
			// raise event
			YGApplication yoink = ((YGApplication)this.getApplication());
			YGPlatformEventManager manager = yoink.getPFEventManager();
			if (manager != null) {
				manager.raisePlatformEvent(this, YGPlatformEvent.PF_EVENT_CLOSE_LEADERBOARD, null);
			}
			
			YGLogManager.getInstance().addLog(mLogPrefix + ".end", "type:" + mLeaderboardScoreType, System.currentTimeMillis());
			
	      	YGLogManager.getInstance().postLogs();
		}
		
		super.onPause();
	}
	
	private void init() {
		
		boolean bNoBackground = false;
		
		YGApplication yoink = ((YGApplication)getApplication());
		
		int numLeaderboardType = yoink.getNumLeaderboardType();
		int[][] lbMetaData = yoink.getLeaderboardTypeMetaData();
		
		// Fallback score type, used when the intent carries no LEADERBOARD_TYPE extra.
		int typeLeaderboard = yoink.getLastPlayedLeaderboardType();
		
		Intent intent = getIntent();
		if (intent != null) {
			
			// Despite the key name, this value is a score type: it is matched against LB_TYPE
			// below and passed to switchLeaderboard.
			typeLeaderboard = intent.getIntExtra(LeaderboardActivity.LEADERBOARD_TYPE, typeLeaderboard);
			
			mLayoutId = intent.getIntExtra(LeaderboardActivity.LAYOUT_ID, mID_LAYOUT_LEADERBOARD_SCREEN);

			bNoBackground = intent.getBooleanExtra(LeaderboardActivity.BG_NONE, false);
		}
		
		// Must come before every findViewById below, and the chosen layout must contain the ids
		// they look up.
		setContentView(mLayoutId);
		
		// clear background for main view if we are asked to do so
		if (bNoBackground) {
			
			RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.main_bg);
			if (mainLayout != null) {
				mainLayout.setBackgroundColor(Color.TRANSPARENT);
			}
		}
		
	    // initialize choices for Score Type Adapter
	    mrgScoreTypeSelector = (ExpandableListView)findViewById(R.id.spn_score_type);
	    if (mrgScoreTypeSelector != null) {

		    mScoreTypes.clear();
		    int idx = 0;
	    	Resources res = getResources();
		    // Finds the pulldown index of the requested type: with LB_TYPE values 0, 1, 2 and
		    // typeLeaderboard 1, idx ends at 1. If no row matches, idx stays 0 and the first entry
		    // shows as selected, while switchLeaderboard still gets typeLeaderboard.
		    for (int i=0; i<numLeaderboardType; i++) {
				HashMap<String, Object> item = new HashMap<String, Object>();
				
				// The LB_NAME int stored under "text" is used as a string resource id, both by the
				// pulldown listener (setText) and by refreshFeeds (getString).
				item.put("id",   lbMetaData[i][YGApplication.LB_TYPE]);
				item.put("text", lbMetaData[i][YGApplication.LB_NAME]);
				
				mScoreTypes.add(item);
				
				// Add score name in array list.
				mlbTypeNames.put(lbMetaData[i][YGApplication.LB_TYPE], res.getString(lbMetaData[i][YGApplication.LB_TYPE_STRING]));
				
				if (typeLeaderboard == lbMetaData[i][YGApplication.LB_TYPE]) {
					idx = i;
				}
		    }
		
		    madapterScoreType = new YGPulldownAdapter(this.getApplication(), mScoreTypes);
		    
		    // assign adapter
		    mrgScoreTypeSelector.setAdapter(madapterScoreType);
		    mrgScoreTypeSelector.setOnChildClickListener(mlistenerChangeScoreType);
		
		    // select last leaderboard viewed
		    if (numLeaderboardType > 1) {
		    	madapterScoreType.setSelectedType(idx);
		    	mrgScoreTypeSelector.setVisibility(View.VISIBLE);
		    }
		    else {
		    	// otherwise hide the score selector
		    	mrgScoreTypeSelector.setVisibility(View.GONE);
		    }
        }
	    
	    // register click listener for close button
	    mbtnClose = (ImageButton) findViewById(R.id.btn_navi_close);
	    // Finishes with RESULT_OK and an Intent whose EXIT_TYPE extra is CLICK_NEXT, which the
	    // calling activity can read in its result callback.
	    mbtnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				YGLogManager.getInstance().addLog(mLogPrefix + ".close.click", "", System.currentTimeMillis());
				
				// "dummy"
				Uri result = Uri.parse("content://dummy");
				Intent data = new Intent(null, result);
								
				data.putExtra(EXIT_TYPE, CLICK_NEXT);

				setResult(Activity.RESULT_OK, data);
				
				finish();
			}
	    });
	    
		// initialize feed view
		mflpFeed = (ViewFlipper)findViewById(R.id.flipper_feeds);
		
		/*
		 * Animates proper transition from incomming view to out going
		 * view pair when flipping the view (ViewFlipper)
		 */
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
		// The incoming feed slides in for 400 ms with the bounce interpolator; the outgoing
		// animation keeps the duration set in its resource.
		anim.setDuration(400);
		anim.setInterpolator(new FeedBounceInterpolator());
		mflpFeed.setInAnimation(anim);
		mflpFeed.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));

		// The first fill uses whatever rank-1 data the application already holds;
		// loadGlobalRankTopsFromServer later triggers a second refresh.
		refreshFeeds();
		
	    // initialize leaderboard type selector
		mLeaderboardTypeSelector = (RadioGroup)findViewById(R.id.grp_leaderboard_types);
		mLeaderboardTypeSelector.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int tabId) {

                // An id matching no tab leaves tab null, and the log key then reads
                // "leaderboardnull.click".
                String tab = null;
                if (tabId == LeaderboardActivity.LB_FRIENDS)
                	tab = ".tab_friends";
                else if (tabId == LeaderboardActivity.LB_GLOBAL)
                	tab = ".tab_global";
                else if (tabId == LeaderboardActivity.LB_TOP10)
                	tab = ".tab_top10";
                
        		YGLogManager.getInstance().addLog(mLogPrefix + tab + ".click", "", System.currentTimeMillis());
        		
				// For an unknown id the table name and row layout keep their previous values.
				mLeaderboardType = tabId;
				
				// ID: Friends vs Global vs Top10
				if (mLeaderboardType == LB_FRIENDS) {
					mLeaderboardTableName = "leaderboard_scores";
					mItemLayoutId = mID_LAYOUT_LEADERBOARD_ITEM_FRIEND;
				}
				else if (mLeaderboardType == LB_GLOBAL) {
					mLeaderboardTableName = "leaderboard_scores_global";
					mItemLayoutId = mID_LAYOUT_LEADERBOARD_ITEM_GLOBAL;
				}
				else if (mLeaderboardType == LB_TOP10) {
					mLeaderboardTableName = "leaderboard_scores_top10";
					mItemLayoutId = mID_LAYOUT_LEADERBOARD_ITEM_GLOBAL;
				}
				
				// Detaches the old adapter before a new one is built with the row layout chosen
				// above.
				mlvLeaderboard.setAdapter(null);
				// Re allocate list view adapter
				mlvAdapter = new LeaderboardArrayAdapter(getApplication(), mLeaders, mItemLayoutId, mLeaderboardScoreType);
				mlvLeaderboard.setAdapter(mlvAdapter);
				
				// Keeps the current score type and reloads from the newly chosen table.
				switchLeaderboard(mLeaderboardScoreType);
			}
		});
		// Only when isRegisteredPlayer returns a positive value are the tabs shown; otherwise the
		// screen stays on the friends table.
		if (yoink.isRegisteredPlayer() > 0)
			mLeaderboardTypeSelector.setVisibility(View.VISIBLE);
		else
			mLeaderboardTypeSelector.setVisibility(View.GONE);
		
		// Assigned after the tab listener is registered; the listener uses this field, which holds
		// only because tabs change on user input after init returns.
		mlvLeaderboard = (ListView)findViewById(R.id.lv_leader_board);

		// allocate list view adapter
		mlvAdapter = new LeaderboardArrayAdapter(getApplication(), mLeaders, mItemLayoutId, mLeaderboardScoreType);
		mlvLeaderboard.setAdapter(mlvAdapter);
		// Starts with the score type taken from the intent or the last played type, read from the
		// default friends table.
		switchLeaderboard(typeLeaderboard);
		
		// get the global rank tops from the remote server.
		loadGlobalRankTopsFromServer();
	}
	

	/**
	 * Switch to the show leader board.
	 * 
	 * @param settingLeaderboardType Set leader board type.
	 */
	private void switchLeaderboard(int settingLeaderboardType) {

		// Set before the cache task is created and before loadCachedLeaderboard runs, since both
		// read this field.
		mLeaderboardScoreType = settingLeaderboardType;
		// Setup leaders.
		mlvAdapter.setScoreType(mLeaderboardScoreType);
		
		// Update the leaderboard cache in the background.
		LeaderboardCacheUpdateService task = new LeaderboardCacheUpdateService(((YGApplication) getApplication()), mLeaderboardTableName, mLeaderboardScoreType, mhandlerCacheUpdated);

		// Runs in the background and reports back through mhandlerCacheUpdated; the loading
		// indicator stays visible until that handler gets what 0 or -1.
		task.start();
		
		// show 'Loading indicator'
		findViewById(R.id.pb_loading).setVisibility(View.VISIBLE);
		
		// Shows the rows already cached right away, so the list is filled while the background
		// update is still running.
		refreshLeaderboard();

		// Scroll to the player's own entry.
		int leaderboardPosition = mlvAdapter.getPlayersPosition();
		// Position 0 needs no scrolling and negative values are skipped, so only a positive
		// position moves the list.
		if (leaderboardPosition > 0)
			mlvLeaderboard.setSelection(leaderboardPosition);

	}
	

	
	private void refreshFeeds() {
		
		// stop flipping until we reload it
		mflpFeed.stopFlipping();
		
		YGApplication yoink = ((YGApplication)this.getApplication());
		int numLeaderboardType = yoink.getNumLeaderboardType();
		int[][] lbMetaData = yoink.getLeaderboardTypeMetaData();
		
		Resources res = getResources();
		
		// feed message for the global #1 player
		String fmtGlobalOne = res.getString(R.string.leaderboard_feed_global_rank_one);
		
		final String noScore = res.getString(R.string.leaderboard_no_score);
		
		// Existing feed views are reused while their count equals the number of score types;
		// otherwise they are all rebuilt, as on the first call when the flipper is empty.
		int numViews = mflpFeed.getChildCount();
		
		if (numViews != numLeaderboardType) {
			mflpFeed.removeAllViews();
		
			LayoutInflater factory = (LayoutInflater)yoink.getSystemService(LAYOUT_INFLATER_SERVICE);
			for (int i=0; i<numLeaderboardType; i++) {
		
				TextView child = (TextView)factory.inflate(R.layout.leaderboard_feed_item, null);
				mflpFeed.addView(child, i);
			}
		}
		
		// Child i of the flipper shows metadata row i, so the order of the feeds follows the
		// metadata table.
		for (int i=0; i<numLeaderboardType; i++) {
			
			int scoreType = lbMetaData[i][YGApplication.LB_TYPE];
			
			String scoreName = res.getString(lbMetaData[i][YGApplication.LB_NAME]);
			
			Player player = yoink.getGlobalRank1Player(lbMetaData[i][YGApplication.LB_TYPE]);
			Score score = player.getScore(scoreType);
			
			// When the rank-1 player has no score of this type, child i keeps its previous text,
			// which is empty on a freshly inflated view.
			if (score != null) {
				long val = score.getScore();
				String strVal;
				
				// A score of 0 is shown as the "no score" string, not formatted as a number.
				if (val != 0)
					strVal = yoink.getForamattedScoreString(val);
				else {
					strVal = noScore;
				}
				
				// Format arguments in order: score type name, rank-1 nickname, formatted score.
				String feedMessage = String.format(fmtGlobalOne, scoreName, player.getNickname(), strVal);
				TextView child = (TextView)mflpFeed.getChildAt(i);
				if (child != null) {
					child.setText(feedMessage);
				}
			}
		}
		
		mflpFeed.startFlipping();
	}
	
	
	private void refreshLeaderboard() {

		// Reloads mLeaders first and then notifies, so the adapter redraws from the new rows.
		loadCachedLeaderboard();
		mlvAdapter.notifyDataSetChanged();
	}
	

	/**
	 * Load the leader board from the cached data.
	 */
	private void loadCachedLeaderboard() {
		
		YGApplication yoink = ((YGApplication)this.getApplication());
		// leaderboard
		SQLiteDatabase db = yoink.getReadableDatabase();

		// Filters by score type: type 2 gives leaderboard_type='2' against whichever table the
		// current tab selected.
		String selection = 
				"leaderboard_type='" + mLeaderboardScoreType + "'";    		
		
		// Highest score first; the ranks shown come from the stored global_rank and friend_rank
		// columns, not from row position.
		Cursor cur = db.query(mLeaderboardTableName, null, selection, null,
				null, null, "score DESC");

		// If the cursor is null, something is really wrong. 
		if(cur != null){
	
			// Clear all the leaders
			mLeaders.clear();

			// mLeaders is cleared in place above, because the adapter holds this same list; an
			// empty result leaves an empty list, while a null cursor leaves the old rows
			// untouched.
			if (cur.moveToFirst()) {

				int yoink_id = cur.getInt(cur.getColumnIndex("yoink_id"));
				long global_rank = cur.getLong(cur.getColumnIndex("global_rank"));
				long friend_rank = cur.getLong(cur.getColumnIndex("friend_rank"));
				String nick_name = cur.getString(cur.getColumnIndex("nick_name"));
				String first_name = cur.getString(cur.getColumnIndex("first_name"));
				String last_name = cur.getString(cur.getColumnIndex("last_name"));
				String photo1_url = cur.getString(cur.getColumnIndex("photo_1"));
				String photo2_url = cur.getString(cur.getColumnIndex("photo_2"));
				long score = cur.getLong(cur.getColumnIndex("score"));
				long created_time = cur.getLong(cur.getColumnIndex("created_time"));
				long modify_time = cur.getLong(cur.getColumnIndex("modifieded_time"));
				// The server_time column becomes the score's created time below, while
				// created_time and modifieded_time go to the Player.
				long time_earned = cur.getLong(cur.getColumnIndex("server_time"));

				// Add player to Array List lead.
				Player player = new Player();
				player.setYoinkId(yoink_id);
				player.setFirstName(first_name);
				player.setLastName(last_name);
				player.setNickname(nick_name);
				player.setPhotoUrl1(photo1_url);
				player.setPhotoUrl2(photo2_url);
				player.setCreatedTime(created_time);
				player.setModifiedTime(modify_time);
				
				Score playerScore = new Score();
				playerScore.setYoinkId(yoink_id);
				// The score type is not read from the row; it comes from the current field, which
				// the selection above already matched.
				playerScore.setScoreType(mLeaderboardScoreType);
				playerScore.setScore(score);
				playerScore.setGlobalRank(global_rank);
				playerScore.setFriendRank(friend_rank);
				playerScore.setCreatedTime(time_earned);
				
				player.setScore(playerScore);
				
				mLeaders.add(player);

				while (cur.moveToNext()) {

					yoink_id = cur.getInt(cur.getColumnIndex("yoink_id"));
					global_rank = cur.getLong(cur.getColumnIndex("global_rank"));
					friend_rank = cur.getLong(cur.getColumnIndex("friend_rank"));
					nick_name = cur.getString(cur.getColumnIndex("nick_name"));
					first_name = cur.getString(cur.getColumnIndex("first_name"));
					last_name = cur.getString(cur.getColumnIndex("last_name"));
					score = cur.getLong(cur.getColumnIndex("score"));
					photo1_url = cur.getString(cur.getColumnIndex("photo_1"));
					photo2_url = cur.getString(cur.getColumnIndex("photo_2"));
					created_time = cur.getLong(cur.getColumnIndex("created_time"));
					modify_time = cur.getLong(cur.getColumnIndex("modifieded_time"));
					time_earned = cur.getLong(cur.getColumnIndex("server_time"));
					
					player = new Player();
					player.setYoinkId(yoink_id);
					player.setFirstName(first_name);
					player.setLastName(last_name);
					player.setNickname(nick_name);
					player.setPhotoUrl1(photo1_url);
					player.setPhotoUrl2(photo2_url);
					player.setCreatedTime(created_time);
					player.setModifiedTime(modify_time);
					
					playerScore = new Score();
					playerScore.setYoinkId(yoink_id);
					playerScore.setScoreType(mLeaderboardScoreType);
					playerScore.setScore(score);
					playerScore.setGlobalRank(global_rank);
					playerScore.setFriendRank(friend_rank);
					playerScore.setCreatedTime(time_earned);

					player.setScore(playerScore);
					
					mLeaders.add(player);
				}
			}
		
			// Only the cursor is closed here; the database handle obtained from the application
			// stays open.
			cur.close();
		}
		
	}

	
	private void loadGlobalRankTopsFromServer() {
		
		// At most one request is outstanding; the callbacks clear the field, which lets a later
		// call send a new request.
		if (mrequestGlobalRankTops == null) {
			YGApplication yoink = ((YGApplication)this.getApplication());
			WSRequestFactory factory = yoink.getRequestFactory();
			int appId = yoink.getAppId();

			mrequestGlobalRankTops = factory.createRequestGetGlobalRankTops(this, appId);
			// If the factory returns null nothing is sent, and the field stays null so a later
			// call can try again.
			if (mrequestGlobalRankTops != null) {
				mrequestGlobalRankTops.submit();
			}
		} 
	}
	
	private void onGlobalRankTopsLoadedFromServer(WSRequest request) {

		// The result is cast to JSONArray, so the request must deliver a JSON array for this to
		// work.
		Object resObj = request.getResult();
		if (resObj != null) {
			// allocate result object
			LeaderboardScoreArray result = new LeaderboardScoreArray((JSONArray)resObj);
			if (result != null) {
				int numPlayers = result.length();
				
				YGApplication yoink = ((YGApplication)this.getApplication());
				int myId = yoink.getPlayer().getYoinkId();
				
				// update global rank top feeds which are cached
				// in the 'Player' objects
				for (int i=0; i<numPlayers; i++) {
					LeaderboardScoreObject resScore = result.get(i);
					if (resScore != null) {

						int lbType = resScore.getScoreType();
						// Each entry's score type picks which cached rank-1 Player is overwritten;
						// entries with no matching Player are skipped, and if two entries share a
						// type, the later one wins.
						Player player = yoink.getGlobalRank1Player(lbType);
						if (player != null) {
							
							int yoink_id = resScore.getYoinkId();
							
							// set yoink id first & foremost 
							player.setYoinkId(yoink_id);
							
							// identity record
							player.setFirstName(resScore.getFirstName());
							player.setLastName(resScore.getLastName());
							player.setPhotoUrl1(resScore.getPhotoUrl1());
							player.setPhotoUrl2(resScore.getPhotoUrl2());
							
							// nickname is mandatory, if not present we need to initialize it
							// with the player's own nickname or a generic 'other player' name.
							String nickName = resScore.getNickName();
							// Null or empty nicknames fall back to the local player's own nickname
							// when the ids match, otherwise to the generic other-player string.
							if (nickName == null || nickName.length() == 0) {
								if (yoink_id == myId) {
									nickName = yoink.getPlayer().getNickname();
								}
								else {
									// other player
									nickName = getString(R.string.general_other_player);
								}
							}
							player.setNickname(nickName);
							
							// retrieve & update the score first
							Score score = player.getScore(lbType);
							if (score != null) {
								score.setYoinkId(resScore.getYoinkId());
								score.setScoreType(lbType);
								score.setScore(resScore.getScore());
								score.setGlobalRank(resScore.getGlobalRank());
								score.setFriendRank(resScore.getFriendRank());
								score.setCreatedTime(resScore.getTimeEarned());
							}
							else {
								// create new
								score = new Score();
								score.setYoinkId(resScore.getYoinkId());
								score.setScoreType(lbType);
								score.setScore(resScore.getScore());
								score.setGlobalRank(resScore.getGlobalRank());
								score.setFriendRank(resScore.getFriendRank());
								score.setCreatedTime(resScore.getTimeEarned());
								// initialize with the 'Score'
								player.setScore(score);
							}
						}
					}
				}
			}
			
			// reflect the updated data onto the view
			refreshFeeds();
		}
			
	}
		
	
	// check for nickname set, if not prompt player to enter
	// a nick name which is to be used for various display purposes
	private void checkNickname() {
		
		// A non-null dialog means one is already showing; the dismiss listener clears the field so
		// a later call can prompt again.
		if (mdlgNickname == null) {
			YGApplication yoink = ((YGApplication)this.getApplication());
			Player player = yoink.getPlayer();
		
			String nickName = player.getNickname();
			if (nickName == null || nickName.length() <= 0) {
			
				mdlgNickname = new YGNicknameDialog(this);
				mdlgNickname.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
					@Override
					public void onDismiss(DialogInterface dialog) {
						// clear reference
						mdlgNickname = null;
					}
				});
				mdlgNickname.setNicknameListener(new YGNicknameDialog.OnNicknameListener() {
					@Override
					public void onConfirmed(final String name) {
						// update data set nickname with new name set for this player
						YGApplication yoink = ((YGApplication)LeaderboardActivity.this.getApplication());
						Player player = yoink.getPlayer();
				
						String curName = player.getNickname();
						// The comparison ignores case, so a change that only alters letter case is
						// neither saved nor shown.
						if (name.equalsIgnoreCase(curName) == false) {
							// update data model
							player.setNickname(name);
						
							// persist
							yoink.getPreferences().savePlayer(player);
							
							// update the player's entry in the leaderboard data
							int myId = player.getYoinkId();
							// Only the first row with the player's id is renamed, then the list is
							// redrawn.
							for (Player aPlayer : mLeaders) {
								if (myId == aPlayer.getYoinkId()) {
									aPlayer.setNickname(name);
									// reflect the changes onto list view
									mlvAdapter.notifyDataSetChanged();
									break;
								}
							}
						}
					}
				});

				mdlgNickname.show();
				
				YGLogManager.getInstance().addLog("nickname.prompt", "", System.currentTimeMillis());
			}
		}
		
	}
	
	/**
	 * Read by checkNickname and cleared by the dialog's dismiss listener.
	 */
	private YGNicknameDialog mdlgNickname = null;
	
	
	/**
	 * Switches the score type in response to user click on the score type selector
	 */
	private ExpandableListView.OnChildClickListener mlistenerChangeScoreType = new ExpandableListView.OnChildClickListener() {

		 @Override
		 public boolean onChildClick(
								  ExpandableListView parent,
								  View v,
								  int groupPosition,
								  int childPosition,
								  long id) {
				 
			 // The child id is treated as a score type and compared with the "id" entries of
			 // mScoreTypes.
			 mCurScoreType = id;
			 final int leaderboardType = (int)id;
			 
			 parent.collapseGroup(groupPosition);
			 
			 // group view of the score type selector
			 RelativeLayout item = (RelativeLayout) madapterScoreType.getGroupView(groupPosition, true, null, parent);
			 
			 TextView selected = (TextView) item.findViewById(R.id.tv_item);
			 int resId = 0;
			 for (HashMap<String, Object> type : mScoreTypes) {
				 if (((Integer)type.get("id")).intValue() == id) {
					 resId = (Integer)type.get("text");
					 break;
				 }
			 }

			 // resId stays 0 when no entry matches the id, and the header text is then left as it
			 // was.
			 if (resId > 0)
				 selected.setText(resId);
			 
			 // The pulldown tracks the selection by child position, while the leaderboard uses the
			 // id.
			 madapterScoreType.setSelectedType(childPosition);
			 mlvAdapter.notifyDataSetChanged();

			 // Switching leaderboard ?
			if (mLeaderboardScoreType != leaderboardType) {
				
				switchLeaderboard(leaderboardType);

				// collect score type statistics
				String name = mlbTypeNames.get(leaderboardType);
				
				YGLogManager.getInstance().addLog(mLogPrefix + ".type." + name + ".click", "", System.currentTimeMillis());

			}
			
			// Returning true marks the click as handled.
			return true;
		 }
	 
	};
	
	/**
	 * Created with the no-argument Handler constructor while the activity is being constructed, so
	 * messages are handled on the thread that built the activity and may touch views.
	 */
	private Handler mhandlerCacheUpdated = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
				// What 0 reloads the cache and hides the loading indicator, what -1 only hides it,
				// and any other value is ignored.
				case 0:
	
					refreshLeaderboard();
					
					// hide 'Loading...' indicator
					findViewById(R.id.pb_loading).setVisibility(View.GONE);
					break;
					
				case -1:
					// remove 'Loading...' indicator
					findViewById(R.id.pb_loading).setVisibility(View.GONE);
					break;
			}
			
		}
	};
	
	// WSRequestCallback interface
	@Override
	public void receivedResponse(WSRequest request) {

		// Only the response to the current global tops request is handled, and the field is
		// cleared afterwards so a new request can be sent.
		if (request == mrequestGlobalRankTops) {
			
			// update data in global rank tops
			onGlobalRankTopsLoadedFromServer(request);
			
			mrequestGlobalRankTops = null;
		}
	}
	
	@Override
	public void receivedError(WSRequest request) {
		
		// On an error for the current request the field is cleared, with no retry here and the
		// feeds left as they were.
		if (request == mrequestGlobalRankTops) {
			request.getResult();
			mrequestGlobalRankTops = null;
		}
	}
	
}
