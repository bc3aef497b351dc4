/*
 * Shows the player's friend lists in three tabs (suggested, pending and friends) and lets the user
 * add, approve or reject players through web-service requests, whose answers come back through
 * receivedResponse and receivedError. init picks the starting tab from the intent. Every tab
 * change then goes through switchListType, which detaches per-row requests and calls
 * switchFriendsList to swap the visible group, build a new FriendArrayAdapter over the shared
 * mFriends list and send a get request. onLoadedFriends refills mFriends from the current tab's
 * category, updates the friends and pending counters and re-sorts. Per-row requests are tracked in
 * mRequestsSubmitted with the adapter's submission status, while the list and approve-all requests
 * are kept in their own fields and matched by identity.
 */
package com.telsatia.lib.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telsatia.lib.R;
import com.telsatia.lib.adapter.FriendArrayAdapter;
import com.telsatia.lib.adapter.FriendSortTypesAdapter;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.widget.FriendRowView;
import com.telsatia.lib.widget.FriendsListView;
import com.telsatia.lib.widget.YGErrorDialog;
import com.telsatia.lib.ws.model.FriendListObject;
import com.telsatia.lib.ws.model.LeaderboardScoreArray;
import com.telsatia.lib.ws.model.LeaderboardScoreObject;
import com.telsatia.lib.ws.request.WSRequest;
import com.telsatia.lib.ws.request.WSRequestFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendsManagerActivity extends Activity implements WSRequest.IWSRequestCallback
{
	/**
	 * Zero means no single tab was asked for: init then keeps the counters group visible and picks
	 * the starting tab from DEFAULT_LIST_TYPE.
	 */
	public static final int FM_ALL = 0;
	/**
	 * The three list types reuse the radio button ids, so the id the RadioGroup reports as checked
	 * is the list type itself and can be passed back to check() unchanged.
	 */
	public static final int FM_FRIENDS = R.id.tab_friends;
	public static final int FM_PENDING = R.id.tab_pending;
	public static final int FM_SUGGESTED = R.id.tab_suggested;
	
	/**
	 * Intent extra keys read by init: TAB_MODE holds one of the FM_ constants, and
	 * DEFAULT_LIST_TYPE holds a category name such as friend, outgoing_request or pending_request.
	 */
	public static final String TAB_MODE = "TAB_MODE";
	public static final String DEFAULT_LIST_TYPE = "DefaultListType";
	
	/**
	 * The parts are joined without a separator, so on the pending tab the prefix is fmpending and
	 * the close button logs fmpending.exit.click.
	 */
	public static final String LOG_TAG_PREFIX = "fm";
	public static final String LOG_TAG_SUB_SUGGESTED = "suggested";
	public static final String LOG_TAG_SUB_PENDING = "pending";
	public static final String LOG_TAG_SUB_FRIENDS = "friends";
	

	/**
	 * switchFriendsList replaces this on each tab change. The tab listener logs with the old
	 * prefix before it switches, so leaving friends for pending logs fmfriends.tab_pending.click.
	 */
	private String mLogPrefix = LOG_TAG_PREFIX;
	
	// UI
	private RadioGroup mFriendListTypeSelector;
	private ProgressBar mpbLoading;
	private CheckBox mcbWithPending;
	private ExpandableListView mrgSortSelector;
	
	// Layout IDs
	protected int mID_LAYOUT_FRIENDS_SCREEN = R.layout.friends_manager_screen;
	/**
	 * These fields are read each time switchFriendsList builds an adapter, so a tab's rows use
	 * whatever layout the field holds at that moment.
	 */
	protected int mID_LAYOUT_SUGGESTED_ROW = R.layout.friend_item_suggested;
	protected int mID_LAYOUT_PENDING_ROW = R.layout.friend_item_pending;
	protected int mID_LAYOUT_FRIEND_ROW = R.layout.friend_item_friend;
	
	private int mLayoutId = mID_LAYOUT_FRIENDS_SCREEN;
	
	/**
	 * The no-title feature has to be requested before init calls setContentView, because Android
	 * rejects window features requested after the content is set.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		init();
	}

	@Override
	protected void onDestroy()
	{
		if (mrequestGetFriends != null)
		{
			mrequestGetFriends.cancel();
		}
		// The approve-all and per-row requests are only detached, while the list request is
		// cancelled. Either way no callback reaches this destroyed activity.
		clearReqeustQueue();
		if (mrequestApproveAll != null)
		{
			mrequestApproveAll.setCallback(null);
		}
		
		super.onDestroy();
	}


	@Override
	protected void onStart()
	{
		super.onStart();
		// A start entry is logged on every start, including a return from the background, while
		// the matching end entry is written only when the activity finishes.
		YGLogManager.getInstance().addLog(mLogPrefix + ".start", "", System.currentTimeMillis());
	}


	@Override
	protected void onPause()
	{
		// Only a finishing pause closes the session log and posts the collected entries; a pause
		// for another screen logs nothing.
		if (isFinishing())
		{
			YGLogManager.getInstance().addLog(mLogPrefix+".end", "",System.currentTimeMillis());
			YGLogManager.getInstance().postLogs();
		}
		
		super.onPause();
	}
	
	
	private void init()
	{
		// A TAB_MODE other than FM_ALL wins; failing that, the DEFAULT_LIST_TYPE name decides;
		// failing that, suggested is used. An intent with no TAB_MODE and outgoing_request opens
		// friends, and TAB_MODE set to FM_PENDING opens pending whatever the name.
		int startListType = FM_SUGGESTED;
		int tabMode = FM_ALL;
		Intent i = getIntent();
		if (i != null)
		{
			tabMode = i.getIntExtra(TAB_MODE, FM_ALL);
			String strName = i.getStringExtra(DEFAULT_LIST_TYPE);
			
			// Matching ignores case. Outgoing requests open the friends tab because that tab
			// fetches and lists them; an unknown or missing name leaves suggested.
			if ("friend".equalsIgnoreCase(strName) || 
					"outgoing_request".equalsIgnoreCase(strName))
			{
				startListType = FM_FRIENDS;
			}
			else if ("pending_request".equalsIgnoreCase(strName))
			{
				startListType = FM_PENDING;
			}
		}
		
		if (tabMode != FM_ALL)
		{
			startListType = tabMode;
		}
			
		
		
		setContentView(mLayoutId);

		// A-to-z is the starting sort, and sortFriends reads this field to choose the comparator.
		mCurSortType = R.drawable.fm_friends_text_a_to_z;

		mFriendListTypeSelector = (RadioGroup) findViewById(R.id.grp_status_buttons);
		// This listener is set before the first switchFriendsList, which ends with check(). If
		// that id is not already checked, the group fires this listener and switchListType runs a
		// second time. That nested run keeps the in-flight fetch-all request and sends no second
		// one.
		mFriendListTypeSelector
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(RadioGroup group,
							int checkedId)
					{
						String tabName = null;
						if (checkedId == FM_FRIENDS)
						{
							tabName = ".tab_friends";
						}
						else if (checkedId == FM_PENDING)
						{
							tabName = ".tab_pending";
						}
						else if (checkedId == FM_SUGGESTED)
						{
							tabName = ".tab_suggested";
						}
						YGLogManager.getInstance().addLog(mLogPrefix+tabName+".click", "",System.currentTimeMillis());
						// This is set before switching because onLoadedFriends reads it when the
						// answer arrives; switchFriendsList sets it again.
						mCurrentListType = checkedId;
						switchListType(checkedId);
					}
				});
		
		// When TAB_MODE names a tab, the counters group is hidden; with FM_ALL it stays visible
		// and onLoadedFriends fills it.
		if (tabMode == FM_ALL)
		{
			findViewById(R.id.grp_friends_counters).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(R.id.grp_friends_counters).setVisibility(View.GONE);
		}
		
		ImageButton btn = (ImageButton) findViewById(R.id.btn_close);
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				YGLogManager.getInstance().addLog(mLogPrefix+".exit.click", "",System.currentTimeMillis());
				quitFriendsManager();
			}
		});
		
		mCurrentListType = startListType;
		
		// The first request fetches all four categories so both counters fill at once;
		// receivedResponse clears this after the first answer.
		mFetchAll = true;
		switchListType(mCurrentListType);
	}
	
	/**
	 * Every tab change detaches the per-row requests first, so answers to adds, approves or
	 * rejects sent from the old tab no longer touch rows or counters.
	 */
	private void switchListType(int type)
	{
		clearReqeustQueue();
		switchFriendsList(type);
	}
	
	/**
	 * Per-row requests are detached before finishing, so their answers do not reach a finishing
	 * activity. The list and approve-all requests are left to onDestroy.
	 */
	private void quitFriendsManager()
	{
		clearReqeustQueue();
		finish();
	}
	
	private void removeFriendFromList(Player friend)
	{
		mFriends.remove(friend);
		if (mlvAdapter != null)
		{
			mlvAdapter.notifyDataSetChanged();
		}
	}
	

	/**
	 * Holds FM_FRIENDS, FM_PENDING or FM_SUGGESTED. onLoadedFriends reads it when a response
	 * arrives, not when the request was sent.
	 */
	private int mCurrentListType = FM_SUGGESTED;
	private boolean mFetchAll = false;
	/**
	 * Every FriendArrayAdapter is built over this same list object, so it is cleared and refilled
	 * in place rather than replaced.
	 */
	private ArrayList<Player> mFriends = new ArrayList<Player>();
	/**
	 * Outgoing requests are kept here apart on the friends tab, so the with-pending check box can
	 * add them to or take them out of mFriends without another request.
	 */
	private ArrayList<Player> mFriendsInPending = new ArrayList<Player>();

	/**
	 * The single list request in flight, or null. Responses are matched to it by identity, and it
	 * is cleared when answered or failed.
	 */
	private WSRequest mrequestGetFriends;

	private FriendsListView mgvFriends;
	private RelativeLayout mgrpFriendList;
	private FriendArrayAdapter mlvAdapter;

	/**
	 * Maps each add, approve and reject request to the adapter status returned when it was
	 * submitted; receivedResponse and receivedError use that status to update the row. The list
	 * and approve-all requests are never put here.
	 */
	private HashMap<WSRequest, FriendArrayAdapter.SubmissionStatus> mRequestsSubmitted = new HashMap<WSRequest, FriendArrayAdapter.SubmissionStatus>();
	
	/**
	 * Detaches each request's callback without cancelling it, then empties the map so a late
	 * answer no longer matches the per-row branch.
	 */
	private void clearReqeustQueue()
	{
		if (mRequestsSubmitted != null)
		{
			Iterator<WSRequest> requests = mRequestsSubmitted.keySet().iterator();
			while (requests.hasNext())
			{
				WSRequest request = requests.next();
				if (request != null)
				{
					request.setCallback(null);
				}
			}
			
			mRequestsSubmitted.clear();
		}
	}

	/**
	 * Holds the sort type as the drawable id of the chosen sort image, either a-to-z or last
	 * online.
	 */
	private long mCurSortType;

	/**
	 * Rows for the sort menu, rebuilt on each tab that has a sort selector; in each map both id
	 * and image_id hold the sort image's drawable id.
	 */
	ArrayList<HashMap<String, Object>> mSortTypes = new ArrayList<HashMap<String, Object>>();
	FriendSortTypesAdapter madapterSortType = null;
	private ExpandableListView.OnChildClickListener mlistenerChangeSortType = new ExpandableListView.OnChildClickListener()
	{

		// The child id is the drawable id of the chosen sort, which is also shown as the group's
		// image. Only the two known ids sort the list and return true; any other id returns false
		// and leaves the click to the list view.
		@Override
		public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id)
		{
			boolean handled = false;
			String sortType = null;
			mCurSortType = id;

			if (id == R.drawable.fm_friends_text_a_to_z)
			{
				sortType = ".sort.a2z";
				Collections.sort(mFriends, new Player.PlayerComparator(0));
			}
			else if (id == R.drawable.fm_friends_text_last_online)
			{
				sortType = ".sort.recent_play";
				Collections.sort(mFriends, new Player.PlayerComparator(1));
			}
			else
			{
				return handled;
			}

			// After a choice the menu collapses, and the chosen sort's image is set on the group
			// row.
			parent.collapseGroup(groupPosition);
			RelativeLayout group = (RelativeLayout) madapterSortType.getGroupView(groupPosition, true, null, parent);

			ImageView iv = (ImageView) group.findViewById(R.id.iv_sort_type);
			iv.setImageResource((int) id);

			madapterSortType.setSelectedType(childPosition);
			
			YGLogManager.getInstance().addLog(mLogPrefix+sortType+".click", "",System.currentTimeMillis());

			// mFriends was sorted in place, so the adapter only needs to redraw.
			mlvAdapter.notifyDataSetChanged();

			return true;
		}

	};

	private CompoundButton.OnCheckedChangeListener mlistenerWithPending = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked)
		{
			// Nothing happens when no outgoing requests were loaded. That holds on every tab but
			// friends, because onLoadedFriends fills mFriendsInPending only there.
			if (mFriendsInPending.size() > 0)
			{
				showLoadingSpinner();
				if (isChecked)
				{
					for (Player friend : mFriendsInPending)
					{
						mFriends.add(friend);
					}
				}
				else
				{
					for (Player friend : mFriendsInPending)
					{
						// Removes the same Player objects that onLoadedFriends or the checked
						// branch added.
						mFriends.remove(friend);
					}
				}

				// Re-sorting puts added outgoing requests in their place in the current order.
				sortFriends();

				mlvAdapter.notifyDataSetChanged();

				hideLoadingSpinner();
			}
		}
	};

	private FriendRowView.OnClickActionListener mlistenerClickAction = new FriendRowView.OnClickActionListener()
	{
		@Override
		public void onClick(View view, int actionType)
		{
			// Row action codes map to listeners: 1 add, 11 approve, 12 reject. The same codes go
			// to the adapter as the submission type and are matched again in receivedResponse.
			switch (actionType)
			{
				case 1:
					mlistenerClickAdd.onClick(view);
					break;
				case 11:
					mlistenerClickApprove.onClick(view);
					break;
				case 12:
					mlistenerClickReject.onClick(view);
					break;
				default:
					break;
					
			}
		}
	};
	
	private View.OnClickListener mlistenerClickAdd = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			YGLogManager.getInstance().addLog(mLogPrefix+".add_friends.click", "",System.currentTimeMillis());
			FriendRowView friendView = (FriendRowView) v;
			Player friend = friendView.getFriend();
			if (friend != null)
			{
				requestAddFriend(friend, friendView);
			}
		}
	};

	private View.OnClickListener mlistenerClickApprove = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Single approve and reject clicks are ignored while an approve-all request is in
			// flight.
			if (mrequestApproveAll == null)
			{
				YGLogManager.getInstance().addLog(mLogPrefix+".approve_friends.click", "",System.currentTimeMillis());
				FriendRowView friendView = (FriendRowView) v;
				Player friend = friendView.getFriend();
				if (friend != null)
				{
					requestApproveFriend(friend, friendView);
				}
			}
		}
	};
	private View.OnClickListener mlistenerClickReject = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (mrequestApproveAll == null)
			{
				YGLogManager.getInstance().addLog(mLogPrefix+".reject_friends.click", "",System.currentTimeMillis());
				
				FriendRowView friendView = (FriendRowView) v;
				Player friend = friendView.getFriend();
				if (friend != null)
				{
					requestRejectFriend(friend, friendView);
				}
			}
		}
	};
	private View.OnClickListener mlistenerClickApproveAll = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// An empty list opens no confirmation dialog.
			if (mFriends.size() > 0)
			{
				YGLogManager.getInstance().addLog(mLogPrefix+".approve_all.click", "",System.currentTimeMillis());
				confirmApproveAll();
			}
		}
	};
	
	/**
	 * Builds the JSON array text sent as the ids parameter, one element per player in list order:
	 * two players give a two-element array, and an empty list gives an empty array.
	 */
	private String getIDArray(ArrayList <Player> friends)
	{
		JSONArray jsonIds = new JSONArray();
		
		for (Player friend : friends)
		{
			jsonIds.put(friend.getYoinkId());
		}
		
		return jsonIds.toString();
	}
	
	private String getIDArray(Player friend)
	{
		JSONArray jsonIds = new JSONArray();
		jsonIds.put(friend.getYoinkId());
		
		return jsonIds.toString();
	}
	
	/**
	 * The request is submitted first. The row is then marked with action code 1 and status 1, and
	 * the returned status is stored under the request so its answer can find the row. A null
	 * request from the factory marks nothing.
	 */
	private void requestAddFriend(Player friend, View view)
	{
		YGApplication app = (YGApplication) getApplication();
		WSRequestFactory requestFactory = app.getRequestFactory();

		String ids = getIDArray(friend);
		
		WSRequest request = requestFactory.createRequestAddFriends(this, ids);
		if (request != null)
		{
			request.submit();
			FriendArrayAdapter.SubmissionStatus status = mlvAdapter.setSubmissionStatus(friend.getYoinkId(), 
									1, 1, view);
			mRequestsSubmitted.put(request, status);
		}
	}

	/**
	 * Marks no row and adds nothing to mRequestsSubmitted. The caller keeps the request in
	 * mrequestApproveAll so its answer reaches the approve-all branch.
	 */
	private WSRequest requestApproveFriends(ArrayList <Player> friends)
	{
		YGApplication app = (YGApplication) getApplication();
		WSRequestFactory requestFactory = app.getRequestFactory();
		
		String ids = getIDArray(friends);
		
		WSRequest request = requestFactory.createRequestApproveFriends(this, ids);
		if (request != null)
		{
			request.submit();
		}
		
		return request;
	}
	
	/**
	 * Works like requestAddFriend, with action code 11.
	 */
	private void requestApproveFriend(Player friend, View view)
	{
		YGApplication app = (YGApplication) getApplication();
		WSRequestFactory requestFactory = app.getRequestFactory();
		
		String ids = getIDArray(friend);
		
		WSRequest request = requestFactory.createRequestApproveFriends(this, ids);
		if (request != null)
		{
			request.submit();
			FriendArrayAdapter.SubmissionStatus status = mlvAdapter.setSubmissionStatus(friend.getYoinkId(), 
					11, 1, view);
			mRequestsSubmitted.put(request, status);
		}
	}
	
	/**
	 * Works like requestAddFriend, with action code 12.
	 */
	private void requestRejectFriend(Player friend, View view)
	{
		YGApplication app = (YGApplication) getApplication();
		WSRequestFactory requestFactory = app.getRequestFactory();
		
		
		String ids = getIDArray(friend);
		
		WSRequest request = requestFactory.createRequestRejectFriends(this, ids);
		if (request != null)
		{
			request.submit();
			FriendArrayAdapter.SubmissionStatus status = mlvAdapter.setSubmissionStatus(friend.getYoinkId(), 
					12, 1, view);
			mRequestsSubmitted.put(request, status);
		}
	}
	
	/**
	 * Looked up on each tab; null on a tab whose group has no approve-all button.
	 */
	private ImageButton mbtnApproveAll;
	/**
	 * Non-null from confirmation until answer or error. While set, it blocks single approve and
	 * reject clicks and keeps the approve-all button disabled.
	 */
	private WSRequest mrequestApproveAll;

	/**
	 * Hides the old group, detaches the adapter from the old list view and empties mFriends. It
	 * then builds the new tab's adapter, wires its listeners and sends a get request. The first
	 * call finds no current group, so it hides all three.
	 */
	private void switchFriendsList(int type)
	{
		if (mgrpFriendList != null)
		{
			mgrpFriendList.setVisibility(View.GONE);
			mgrpFriendList = null;
		}
		else
		{
			findViewById(R.id.grp_friends).setVisibility(View.GONE);
			findViewById(R.id.grp_pending).setVisibility(View.GONE);
			findViewById(R.id.grp_suggested).setVisibility(View.GONE);
		}
		
		if (mgvFriends != null)
		{
			mgvFriends.setAdapter(null);
		}
		// Cleared now so the new adapter starts empty; rows return when onLoadedFriends refills
		// this same list.
		mFriends.clear();
		
		mgrpFriendList = null;
		
		ImageView ivTitle = (ImageView) findViewById(R.id.iv_title);
		
		if (type == FM_FRIENDS)
		{
			mLogPrefix = LOG_TAG_PREFIX + LOG_TAG_SUB_FRIENDS;
			mgrpFriendList = (RelativeLayout) findViewById(R.id.grp_friends);
			mlvAdapter = new FriendArrayAdapter(getApplication(), mFriends,
				mID_LAYOUT_FRIEND_ROW);
			ivTitle.setImageResource(R.drawable.fm_friends_title);
			
			// Each counter has a plain view and a selected view. The current tab's counter shows
			// its selected view, and the suggested tab shows both plain ones.
			findViewById(R.id.tab_friends_num).setVisibility(View.GONE);
			findViewById(R.id.tab_friends_num_selected).setVisibility(View.VISIBLE);
			findViewById(R.id.tab_pending_num).setVisibility(View.VISIBLE);
			findViewById(R.id.tab_pending_num_selected).setVisibility(View.GONE);
		}
		else if (type == FM_PENDING)
		{
			mLogPrefix = LOG_TAG_PREFIX + LOG_TAG_SUB_PENDING;
			mgrpFriendList = (RelativeLayout) findViewById(R.id.grp_pending);
			mlvAdapter = new FriendArrayAdapter(getApplication(), mFriends,
					mID_LAYOUT_PENDING_ROW);
			ivTitle.setImageResource(R.drawable.fm_pending_title);
			
			findViewById(R.id.tab_friends_num).setVisibility(View.VISIBLE);
			findViewById(R.id.tab_friends_num_selected).setVisibility(View.GONE);
			findViewById(R.id.tab_pending_num).setVisibility(View.GONE);
			findViewById(R.id.tab_pending_num_selected).setVisibility(View.VISIBLE);
		}
		else if (type == FM_SUGGESTED)
		{
			mLogPrefix = LOG_TAG_PREFIX + LOG_TAG_SUB_SUGGESTED;
			mgrpFriendList = (RelativeLayout) findViewById(R.id.grp_suggested);
			mlvAdapter = new FriendArrayAdapter(getApplication(), mFriends,
					mID_LAYOUT_SUGGESTED_ROW);
			ivTitle.setImageResource(R.drawable.fm_suggested_title);
			
			findViewById(R.id.tab_friends_num).setVisibility(View.VISIBLE);
			findViewById(R.id.tab_friends_num_selected).setVisibility(View.GONE);
			findViewById(R.id.tab_pending_num).setVisibility(View.VISIBLE);
			findViewById(R.id.tab_pending_num_selected).setVisibility(View.GONE);
		}

		// Looked up inside the current group, so each tab uses its own list view, spinner and
		// optional controls.
		mgvFriends = (FriendsListView) mgrpFriendList.findViewById(R.id.lv_friends);
		mlvAdapter.setOnClickActionListener(mlistenerClickAction);
		mgvFriends.setAdapter(mlvAdapter);

		mpbLoading = (ProgressBar) mgrpFriendList
				.findViewById(R.id.pb_loading);
		mbtnApproveAll = (ImageButton) mgrpFriendList
				.findViewById(R.id.btn_approve_all);
		if (mbtnApproveAll != null)
		{
			mbtnApproveAll.setOnClickListener(mlistenerClickApproveAll);
			// Disabled while an approve-all request is in flight, even one sent before a tab switch.
			mbtnApproveAll.setEnabled(mrequestApproveAll == null);
		}

		mrgSortSelector = (ExpandableListView) mgrpFriendList.findViewById(R.id.spn_sort_type);
		if (mrgSortSelector != null)
		{
			HashMap<String, Object> item = null;

			// Rebuilt on each tab, so the menu lists a-to-z at child position 0 and last online at
			// position 1.
			mSortTypes.clear();

			item = new HashMap<String, Object>();
			item.put("id", R.drawable.fm_friends_text_a_to_z);
			item.put("image_id", R.drawable.fm_friends_text_a_to_z);
			mSortTypes.add(item);

			item = new HashMap<String, Object>();
			item.put("id", R.drawable.fm_friends_text_last_online);
			item.put("image_id", R.drawable.fm_friends_text_last_online);
			mSortTypes.add(item);

			madapterSortType = new FriendSortTypesAdapter(getApplication(),
					mSortTypes);
			mrgSortSelector.setAdapter(madapterSortType);
			mrgSortSelector.setOnChildClickListener(mlistenerChangeSortType);
		}

		mcbWithPending = (CheckBox) mgrpFriendList
				.findViewById(R.id.cb_with_pending);
		if (mcbWithPending != null)
		{
			mcbWithPending.setOnCheckedChangeListener(mlistenerWithPending);
		}
		
		if (mgrpFriendList == null)
		{
			showErrorMessage();
		}
		else
		{
			hideErrorMessage();
			
			mgrpFriendList.setVisibility(View.VISIBLE);
	
			String param = null;
	
			// On the first load and after an approve-all mFetchAll is set, so all four categories
			// are fetched to fill both counters at once, and an in-flight get request is kept
			// rather than cancelled. A tab switched to before it answers reuses that request, and
			// onLoadedFriends filters the result by whichever tab is current when the response
			// arrives.
			if (mFetchAll)
			{
				param = "[\"friend\",\"outgoing_request\",\"pending_request\",\"suggested\"]";
			}
			else
			{
				if (type == FM_FRIENDS)
				{
					param = "[\"friend\",\"outgoing_request\"]";
				}
				else if (type == FM_PENDING)
				{
					param = "[\"pending_request\"]";
				}
				else if (type == FM_SUGGESTED)
				{
					param = "[\"suggested\"]";
				}
				
				// A single-tab fetch asks only for that tab's categories. A list request still in
				// flight is cancelled so its answer cannot replace the new tab's rows.
				if (mrequestGetFriends != null)
				{
					mrequestGetFriends.cancel();
					mrequestGetFriends = null;
				}
			}
	
			// A request is still pending here only in the fetch-all case, which reuses it and
			// sends nothing.
			if (mrequestGetFriends == null)
			{
				YGApplication app = (YGApplication) getApplication();
				WSRequestFactory requestFactory = app.getRequestFactory();
	
				mrequestGetFriends = requestFactory.createRequestGetFriends(
						this, param);
	
				if (mrequestGetFriends != null)
				{
					// The spinner shows only when a request is actually sent; receivedResponse or
					// receivedError hides it.
					showLoadingSpinner();
					mrequestGetFriends.submit();
				}
			}
	
			mCurrentListType = type;
			// Keeps the radio buttons in step when the switch came from init or approve-all rather
			// than a click.
			mFriendListTypeSelector.check(mCurrentListType);
		}
	}

	/**
	 * Non-null while the confirmation dialog is open. Its dismiss and cancel listeners reset it,
	 * so confirmApproveAll never opens a second one.
	 */
	private Dialog mdlgConfirmApproveAll = null;
	
	private YGErrorDialog mdlgErrorPopup = null;

	/**
	 * Splits the response into four category arrays and updates the counters. It then refills
	 * mFriends from the array of the tab current now, adding outgoing requests on the friends tab.
	 * A null result changes nothing.
	 */
	private void onLoadedFriends(WSRequest request)
	{
		Object result = request.getResult();
		
		if( result != null )
		{
			FriendListObject friendLists = new FriendListObject( (JSONObject)result );
			LeaderboardScoreArray friendArray = friendLists.getFriendArray();
			LeaderboardScoreArray suggestedArray = friendLists.getSuggestedArray();
			LeaderboardScoreArray pendingInArray = friendLists.getPendingInArray();
			LeaderboardScoreArray pendingOutArray = friendLists.getPendingOutArray();
			
			if ( friendArray != null || pendingOutArray != null)
			{
				// The friends counter is accepted friends plus outgoing requests: 3 friends and 2
				// outgoing give 5. A response with neither array leaves the counter as it was.
				int num = 0;
				if (friendArray != null)
				{
					num += friendArray.length();
				}
				if (pendingOutArray != null)
				{
					num += pendingOutArray.length();
				}
				TextView tvCount = (TextView)findViewById(R.id.tv_friends_num);
				tvCount.setText(String.valueOf(num));
				TextView tvCountSelected = (TextView)findViewById(R.id.tv_friends_num_selected);
				tvCountSelected.setText(String.valueOf(num));
			}
			
			if( pendingInArray != null)
			{
				// The pending counter counts incoming requests only.
				int num = pendingInArray.length();
				TextView tvCount = (TextView)findViewById(R.id.tv_pending_num);
				tvCount.setText(String.valueOf(num));
				TextView tvCountSelected = (TextView)findViewById(R.id.tv_pending_num_selected);
				tvCountSelected.setText(String.valueOf(num));
			}
			
			ArrayList<LeaderboardScoreArray> arrays = new ArrayList<LeaderboardScoreArray>();
			if (mCurrentListType == FM_SUGGESTED)
			{
				arrays.add(suggestedArray);
			}
			else if (mCurrentListType == FM_PENDING)
			{
				arrays.add(pendingInArray);
			}
			else if (mCurrentListType == FM_FRIENDS)
			{
				arrays.add(friendArray);
			}

			// Both lists are cleared right before refilling, so rows from an earlier answer do not
			// stay next to the new ones.
			mFriends.clear();
			mFriendsInPending.clear();
			for (LeaderboardScoreArray friendsResult : arrays)
			{
				int numFriends = friendsResult.length();
				
				for (int i = 0; i < numFriends; i++)
				{
					LeaderboardScoreObject friendObj = friendsResult.get(i);
					// Null entries are skipped and produce no row.
					if (friendObj == null) continue;
					
					Player friend = new Player();
	
					friend.setYoinkId(friendObj.getYoinkId());
					friend.setNickname(friendObj.getNickName());
					friend.setFirstName(friendObj.getFirstName());
					friend.setLastName(friendObj.getLastName());
					friend.setPhotoUrl1(friendObj.getPhotoUrl1());
					friend.setPhotoUrl2(friendObj.getPhotoUrl2());
	
					friend.setGender(friendObj.getGender());
					friend.setDescription(friendObj.getDescription());
					
					String friendType = friendObj.getFriendType();
					friend.setFriendType(friendType);
					
					friend.setLastPlayedTime(friendObj.getLastPlayedTime());
					friend.setLastPlayedAppId(friendObj.getLastPlayedAppId());
					friend.setLastPlayedAppIconUrl(friendObj.getLastPlayedAppIconUrl());
					
					mFriends.add(friend);
				}
			}
			
			if (pendingOutArray != null)
			{
				int numInPending = pendingOutArray.length();
				// Outgoing requests are collected only on the friends tab and shown only when the
				// check box is ticked. The others wait in mFriendsInPending for the check box
				// listener.
				if (mCurrentListType == FM_FRIENDS && numInPending > 0)
				{
					boolean withPending = mcbWithPending.isChecked();
					for (int i = 0; i < numInPending; i++)
					{
						LeaderboardScoreObject friendObj = pendingOutArray.get(i);
						if (friendObj == null) continue;
						
						Player friend = new Player();
		
						friend.setYoinkId(friendObj.getYoinkId());
						friend.setNickname(friendObj.getNickName());
						friend.setFirstName(friendObj.getFirstName());
						friend.setLastName(friendObj.getLastName());
						friend.setPhotoUrl1(friendObj.getPhotoUrl1());
						friend.setPhotoUrl2(friendObj.getPhotoUrl2());
		
						friend.setGender(friendObj.getGender());
						friend.setDescription(friendObj.getDescription());
						
						friend.setFriendType(friendObj.getFriendType());
						
						mFriendsInPending.add(friend);
						
						if (withPending)
						{
							mFriends.add(friend);
						}
					}
				}
			}
			
			sortFriends();
				
			mlvAdapter.notifyDataSetChanged();
			
			// An empty list shows the error text instead of rows.
			if (mFriends.size() > 0)
			{
				hideErrorMessage();
			}
			else
			{
				showErrorMessage();
			}
		}
	}

	/**
	 * Last-online order applies only on the friends tab with that sort chosen. Every other case
	 * sorts with the comparator built from 0, the one the menu uses for a-to-z.
	 */
	private void sortFriends()
	{
		
		Player.PlayerComparator c = null;
		if (mCurrentListType == FM_FRIENDS && mCurSortType == R.drawable.fm_friends_text_last_online)
		{
			c = new Player.PlayerComparator(1);
		}
		else
		{
			c = new Player.PlayerComparator(0);
		}
		
		
		Collections.sort(mFriends, c);
	}

	
	/**
	 * Builds and shows the confirmation dialog once; while it is open, a further call does
	 * nothing.
	 */
	public void confirmApproveAll()
	{
		if (mdlgConfirmApproveAll == null)
		{
			mdlgConfirmApproveAll = new Dialog(this, R.style.PopupDialog);
			mdlgConfirmApproveAll.setContentView(R.layout.fm_confirm_approve_all);
			
			ImageButton btn = (ImageButton)mdlgConfirmApproveAll.findViewById(R.id.btn_yes);
			btn.setOnClickListener(new View.OnClickListener()
			{
				@SuppressWarnings("unchecked")
				@Override
				public void onClick(View v)
				{
					YGLogManager.getInstance().addLog(mLogPrefix+".approve_all.ok", "",System.currentTimeMillis());
					
					// The request is built from a copy of every row now in mFriends. The spinner
					// and the disabled button appear only when a request was actually created.
					ArrayList<Player> friends = (ArrayList<Player>) mFriends.clone();
					mrequestApproveAll = requestApproveFriends(friends);
					if (mrequestApproveAll != null)
					{
						showLoadingSpinner();
						mbtnApproveAll.setEnabled(false);
					}
					
					// Dismissing fires the dismiss listener, which resets mdlgConfirmApproveAll.
					mdlgConfirmApproveAll.dismiss();
				}
			});
			
			btn = (ImageButton)mdlgConfirmApproveAll.findViewById(R.id.btn_no);
			btn.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					YGLogManager.getInstance().addLog(mLogPrefix+".approve_all.no", "",System.currentTimeMillis());
					mdlgConfirmApproveAll.dismiss();
				}
			});
			
			btn = (ImageButton)mdlgConfirmApproveAll.findViewById(R.id.btn_close);
			btn.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					YGLogManager.getInstance().addLog(mLogPrefix+".approve_all.close", "",System.currentTimeMillis());
					mdlgConfirmApproveAll.dismiss();
				}
			});
			
			
			// Cancelling by the back key logs a cancel entry. The field is reset here and again by
			// the dismiss listener that Dialog runs after a cancel.
			mdlgConfirmApproveAll.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				
				@Override
				public void onCancel(DialogInterface dialog)
				{
					YGLogManager.getInstance().addLog(mLogPrefix+".approve_all.cancel", "",System.currentTimeMillis());
					FriendsManagerActivity.this.mdlgConfirmApproveAll = null;
				}
			});
			
			mdlgConfirmApproveAll.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					FriendsManagerActivity.this.mdlgConfirmApproveAll = null;
				}
			});
			
			mdlgConfirmApproveAll.show();
		}
	}
	
	private void showLoadingSpinner()
	{
		if (mpbLoading != null) mpbLoading.setVisibility(View.VISIBLE);
	}
	
	private void hideLoadingSpinner()
	{
		if (mpbLoading != null) mpbLoading.setVisibility(View.GONE);
	}
	
	/**
	 * The error text is looked up in the whole screen rather than the current group, so one view
	 * serves every tab.
	 */
	private void showErrorMessage()
	{
		findViewById(R.id.tv_error_message).setVisibility(View.VISIBLE);
	}
	
	private void hideErrorMessage()
	{
		findViewById(R.id.tv_error_message).setVisibility(View.GONE);
	}

	/**
	 * Checks the per-row map first, then the list request, then approve-all, all by identity. A
	 * response that matches none of them, such as one from a request replaced since, is ignored.
	 */
	@Override
	public void receivedResponse(WSRequest request)
	{
		FriendArrayAdapter.SubmissionStatus submission = mRequestsSubmitted.get(request);
		if (submission != null)
		{
			// Marks the row with status 10 for its action type, using the view captured at
			// submission.
			mlvAdapter.setSubmissionStatus(submission.friendId, submission.type, 10, submission.view);
			
			// approve: one less pending, one more friend
			if (submission.type == 11)
			{
				TextView tvCount = (TextView)findViewById(R.id.tv_pending_num);
				// Counters are adjusted from their displayed text, which onLoadedFriends set as
				// plain digits. With pending at 4 and friends at 5, an approve leaves 3 and 6.
				int num = Integer.parseInt((String)tvCount.getText()) - 1;
				tvCount.setText(String.valueOf(num));
				TextView tvCountSelected = (TextView)findViewById(R.id.tv_pending_num_selected);
				tvCountSelected.setText(String.valueOf(num));
				
				TextView tvFriendsCount = (TextView)findViewById(R.id.tv_friends_num);
				num = Integer.parseInt((String)tvFriendsCount.getText()) + 1;
				tvFriendsCount.setText(String.valueOf(num));
				TextView tvFriendsCountSelected = (TextView)findViewById(R.id.tv_friends_num_selected);
				tvFriendsCountSelected.setText(String.valueOf(num));
			}
			// reject: one less pending
			else if (submission.type == 12)
			{
				TextView tvCount = (TextView)findViewById(R.id.tv_pending_num);
				int num = Integer.parseInt((String)tvCount.getText()) - 1;
				tvCount.setText(String.valueOf(num));
				TextView tvCountSelected = (TextView)findViewById(R.id.tv_pending_num_selected);
				tvCountSelected.setText(String.valueOf(num));
			}
			
			mRequestsSubmitted.remove(request);
			
		}
		else if (request == mrequestGetFriends)
		{
			onLoadedFriends(request);
			// After the first answer, later tab switches fetch only their own categories.
			if (mFetchAll) mFetchAll = false;
			
			hideLoadingSpinner();
			
			// Cleared after use so the next switch sends a fresh request.
			mrequestGetFriends = null;
		}
		else if (request == mrequestApproveAll)
		{
			// On success the current tab is reloaded from the server instead of being updated row
			// by row, with all categories so that the friends counter takes the approved players.
			// A list request still in flight may predate the approval, so a new one is sent. The
			// tab shown may have no approve-all button.
			if (mrequestGetFriends != null) mrequestGetFriends.cancel();
			mrequestGetFriends = null;
			mFetchAll = true;
			switchListType(mCurrentListType);
			// switchListType above still sees mrequestApproveAll set and leaves the button
			// disabled, so it is enabled here before the field is cleared.
			if (mbtnApproveAll != null) mbtnApproveAll.setEnabled(true);
			
			mrequestApproveAll = null;
		}
	}

	@Override
	public void receivedError(WSRequest request)
	{
		// Dispatches in the same order as receivedResponse. A failed row gets status 11, and the
		// counters stay as they are.
		FriendArrayAdapter.SubmissionStatus submission = mRequestsSubmitted.get(request);
		if (submission != null)
		{
			mlvAdapter.setSubmissionStatus(submission.friendId, submission.type, 11, submission.view);
			
			mRequestsSubmitted.remove(request);
		}
		else if (request == mrequestGetFriends)
		{
			request.getResult();
			
			// The error popup finishes the activity when dismissed, so a failed list load closes
			// the screen.
			showErrorDialog(request.getResultStatusCode());
			
			hideLoadingSpinner();
			showErrorMessage();
			
			mrequestGetFriends = null;
		}
		else if (request == mrequestApproveAll)
		{
			
			request.getResult();
			
			// A failed approve-all also closes the screen once the popup is dismissed.
			showErrorDialog(request.getResultStatusCode());
			
			hideLoadingSpinner();
			
			mrequestApproveAll = null;
		}
	}
	
	/**
	 * Only one popup shows at a time; a second error while one is open is dropped. A network error
	 * status picks the connection image, and any other code picks the server image.
	 */
	private void showErrorDialog(int errorCode)
	{
		if (mdlgErrorPopup == null)
		{
			int msgId = R.drawable.error_msg_server;
			if (errorCode == WSRequest.STATUS_NETWORK_ERROR)
			{
				msgId = R.drawable.error_msg_connection;
			}
			
			mdlgErrorPopup = new YGErrorDialog(this);
			// Not cancelable, so the back key does not close it. Any dismissal finishes the
			// activity and clears the field.
			mdlgErrorPopup.setCancelable(false);
			mdlgErrorPopup.setMessageImage(msgId);
			mdlgErrorPopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					finish();
					FriendsManagerActivity.this.mdlgErrorPopup = null;
				}
			});
			mdlgErrorPopup.show();
		}
	}
}
