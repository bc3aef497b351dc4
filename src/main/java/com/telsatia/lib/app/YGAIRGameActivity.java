/*
 * Connects an embedded game's events to the platform's services. Game-over results update the
 * player's best scores, a local SQLite leaderboard and a score submission to the server. Screen
 * requests open the feed overlay, leaderboard, user flows, feedback, invites or more games.
 * Facebook posts are sent either directly or through a progress and result UI. Every request this
 * activity starts reports back through receivedResponse or receivedError, which match the request
 * by reference against the fields holding each outstanding request. A UI post waits in
 * meventFBPost through login, server authentication and retry until its result dialog is
 * dismissed.
 */
package com.telsatia.lib.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.telsatia.lib.R;
import com.telsatia.lib.auth.facebook.FBSession;
import com.telsatia.lib.js.YGAuthenticationListener;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.model.Score;
import com.telsatia.lib.widget.ContentsStatusEvent;
import com.telsatia.lib.widget.YGErrorDialog;
import com.telsatia.lib.widget.YGNicknameDialog;
import com.telsatia.lib.widget.YGPlatformEvent;
import com.telsatia.lib.ws.model.ContentResultObject;
import com.telsatia.lib.ws.model.FacebookPostObject;
import com.telsatia.lib.ws.model.LeaderboardScoreArray;
import com.telsatia.lib.ws.model.LeaderboardScoreObject;
import com.telsatia.lib.ws.model.MethodParamArray;
import com.telsatia.lib.ws.request.WSRequest;
import com.telsatia.lib.ws.request.WSRequest.IWSRequestCallback;
import com.telsatia.lib.ws.request.WSRequestFactory;
import com.telsatia.lib.ws.response.WSResponseStringParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.Executors;

import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YGAIRGameActivity extends YGAIRAppActivity implements IWSRequestCallback, YGAuthenticationListener {
	
	public static final String LOG_TAG_PREFIX = "game";
	
	public static final String CONTENTS_NAME = "game";
	
	/**
	 * Id of the non-cancelable progress dialog built in onCreateDialog, shown while a UI Facebook
	 * post is in flight.
	 */
	private final static int DLG_PROGRESS_POSTING = 1;
	
	/**
	 * Layouts handed to the feed overlay and the leaderboard screen; the constructor sets
	 * defaults, and a subclass can replace them before either screen is opened.
	 */
	protected int mID_LAYOUT_FEED_SCREEN;
	protected int mID_LAYOUT_FEED_ITEM;
	protected int mID_LAYOUT_LEADERBOARD_SCREEN;

	/**
	 * Set by showFeedOverlay and reset to null by mlistenerOnDismiss, so the next showFeedOverlay
	 * call builds a fresh overlay instead of reusing a dismissed one.
	 */
	private FeedOverlay mFeedOverlay = null;

	/**
	 * Set when the leaderboard activity is started and cleared when its result comes back, so
	 * repeated requests open only one leaderboard at a time.
	 */
	private boolean mShownLeaderboard = false;

	/**
	 * Each field holds the single outstanding request of its kind, or null; the result callbacks
	 * compare the incoming request against these by reference and clear the matching field.
	 */
	private WSRequest mrequestSubmitScore;
	private WSRequest mrequestSubmitLocalScores;
	private WSRequest mrequestUpdateProfile;
	
	/**
	 * Direct Facebook posts are added here only so that onDestroy can cancel them.
	 */
	HashSet<WSRequest> mRequestQueue = new HashSet<WSRequest>();

	ArrayList<Player> mLeaders = new ArrayList<Player>();

	/**
	 * Created along with the activity, so login callbacks passed through it are handled on the
	 * thread that owns the activity.
	 */
	private MyHandler mHandler = new MyHandler();
	
	public YGAIRGameActivity() {
		super();
		
		// Default layout
		mID_LAYOUT_FEED_SCREEN = R.layout.feed_overlay_screen;
		mID_LAYOUT_FEED_ITEM = R.layout.feed_item_in_slide;
		mID_LAYOUT_LEADERBOARD_SCREEN = R.layout.leaderboard_screen;
	}

	@Override
	public void onDestroy() {
		if (mFeedOverlay != null) {
			mFeedOverlay.dismiss();
		}
		
		// dismissDialog throws when the dialog was never shown, and that exception is swallowed
		// here and in the result handlers.
		try {
			dismissDialog(DLG_PROGRESS_POSTING);
		}
		catch(Exception e) {}
		
		if (mrequestSubmitScore != null) {
			mrequestSubmitScore.cancel();
		}

		if (mrequestUpdateProfile != null) {
			mrequestUpdateProfile.cancel();
		}

		if (mrequestPostFB != null) {
			mrequestPostFB.cancel();
		}
		
		// Iterates a copy, so changes to the set while requests are being cancelled cannot disturb
		// the loop.
		HashSet<WSRequest> requestsOnGoing = (HashSet<WSRequest>)mRequestQueue.clone();
		Iterator<WSRequest> ite = requestsOnGoing.iterator();
		while(ite.hasNext()) {
			WSRequest request = ite.next();
			if (request != null) {
				request.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (mFeedOverlay != null) {
			mFeedOverlay.switchFeedRotator();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// Paired with the "game.end" log in onStop; both carry the contents name and a millisecond
		// timestamp, and onStop also flushes the queued logs.
		YGLogManager.getInstance().addLog("game.start", 
					mContentsName, System.currentTimeMillis());
		
		YGApplication app = (YGApplication)getApplication();
		// Registers this activity with the application object on every start.
		app.setAIRGameActivity(this);
	}

	@Override
	public void onStop() {
		YGLogManager.getInstance().addLog("game.end", 
				mContentsName, System.currentTimeMillis());
		YGLogManager.getInstance().postLogs();
		
		super.onStop();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode) {
		case YGBaseActivity.ACT_USER_FLOW:
		case YGBaseActivity.ACT_MAIN_MENU:
		case YGBaseActivity.ACT_INVITE:
			{
				// Nuf: Register
				if (resultCode == RESULT_OK) {
					// A user flow, menu or invite that ends with a registration reports it through
					// the "UserRegistered" extra.
					boolean registered = data.getBooleanExtra("UserRegistered", false);
					if (registered) {
						// Notify the event to AIR app
						raiseYGPlatformEvent(YGPlatformEvent.PF_EVENT_USER_REGISTERED);

						// Once the player is registered, the best scores kept on the device are
						// pushed to the server.
						submitLocalHighScores();
					}
				}
				
				if (mFeedOverlay != null) {
					mFeedOverlay.switchFeedRotator();
				}
				
				// A UI post parked by postOnFacebookWithAuth resumes only when the user flow
				// returns; after the menu or invite screens it stays pending.
				if (meventFBPost != null) {
					if (requestCode == YGBaseActivity.ACT_USER_FLOW) {
						postOnFacebookWithUI(meventFBPost);
					}
				}
				
				break;
			}
			
		case YGBaseActivity.ACT_LEADERBOARD:
			{
				// Leaderboard: Closed
				mShownLeaderboard = false;
				
				break;
			}
			
		default:
			{
				// Any other request code is passed to the Facebook session, which handles the
				// result of its own login activity.
				FBSession.getInstance().authorizeCallback(requestCode, resultCode, data);
			}
		}
	}

	/**
	 * Builds and shows the overlay on first use; while it is still showing, a repeat call only
	 * restarts its rotator.
	 */
	protected void showFeedOverlay() {
		if (mFeedOverlay == null) {
			mFeedOverlay = new FeedOverlay(YGAIRGameActivity.this);
			
			mFeedOverlay.setLayoutResource(FeedOverlay.LAYOUT_FEED_SCREEN, mID_LAYOUT_FEED_SCREEN);
			mFeedOverlay.setLayoutResource(FeedOverlay.LAYOUT_FEED_ITEM, mID_LAYOUT_FEED_ITEM);
			mFeedOverlay.setLayoutResource(FeedOverlay.LAYOUT_LEADERBOARD_SCREEN, mID_LAYOUT_LEADERBOARD_SCREEN);
			
			mFeedOverlay.setOnDismissListener(mlistenerOnDismiss);
			mFeedOverlay.show();
		}
		else {
			mFeedOverlay.switchFeedRotator();
		}
	}

	public void showFeed(boolean show) {
		if (show) {
			showFeedOverlay();
		}
		else {
			hideFeedOverlay();
		}
	}

	protected void hideFeedOverlay() {
		if (mFeedOverlay != null) {
			mFeedOverlay.dismiss();
		}
	}
	
	protected void confirmExitGame() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getText(R.string.game_exit_confirm_title));
		dialog.setMessage(getText(R.string.game_exit_confirm_text));
		dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				YGAIRGameActivity.this.finish();
			}
		});
		dialog.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		dialog.create();
		dialog.show();
	}
	
	@Override
	protected void  onContentsLoaded(ContentsStatusEvent event) {
		super.onContentsLoaded(event);
		
		YGLogManager.getInstance().addLog("game.appload", 
				mContentsName, System.currentTimeMillis());
	}
	
	@Override
	protected void onShowPlatformScreen(int screenType, boolean display, Object data) {
		// Screen type numbers come from the game: 1 feed, 2 leaderboard, 3 user flow, 4 feedback,
		// 5 invite, 6 more games; any other value is ignored.
		switch(screenType) {
		case 1:
			{
				// Feed
				if (display) {
					showFeedOverlay();
				}
				else {
					hideFeedOverlay();
				}
				
				break;
			}
			
		case 2:
			{
				// Leaderboard
				if (display) {
					int lbType = 0;
					boolean noBackground = false;
					
					if (data != null) {
						MethodParamArray jsonParams = (MethodParamArray)data;

						String lbName = jsonParams.get("type");
						if (lbName != null) {
							YGApplication app = (YGApplication)getApplication();
							
							int numLeaderboardTypes = app.getNumLeaderboardType();
							int[][] leaderboardTypes = app.getLeaderboardTypeMetaData();
							
							try {
								// A numeric "type" is taken as a row of the leaderboard metadata
								// table. For example, "0" picks row 0's type. A non-number or an
								// out-of-range index throws, and the catch then matches the text
								// against each type's resource name, ignoring case. If nothing
								// matches, lbType stays 0.
								int index = Integer.parseInt(lbName);
								lbType = leaderboardTypes[index][YGApplication.LB_TYPE];
							}
							catch (Exception e) {
								// Type specified by name
								Resources res = getResources();
								for (int i=0; i<numLeaderboardTypes; i++) {
									String scoreName = res.getString(leaderboardTypes[i][YGApplication.LB_TYPE_STRING]);
									if (lbName.equalsIgnoreCase(scoreName)) {
										lbType = leaderboardTypes[i][YGApplication.LB_TYPE];
										break;
									}
								}
							}
						}
						
						try {
							// Default is false in any situation
							noBackground = Boolean.parseBoolean(jsonParams.get("noBackground"));
						}
						catch (Exception e) {
							noBackground = false;
						}
					}
					
					// Without params the board opens on no type and with its background.
					openLeaderboard(lbType, noBackground);
				}

				break;
			}
			
		case 3:
			{
				// NUF
				if (display) {
					// For Register / FB connect
					YGApplication app = (YGApplication)getApplication();

					if (data != null) {
						// Specified param in which NUF flow to open
						MethodParamArray jsonParams = (MethodParamArray)data;

						String nufName = jsonParams.get("name");
						if (nufName != null) {
							app.openUserFlow(this, nufName);
						}
					}
					else {
						// A value of 0 or less opens the registration prompt and 1 opens the
						// Facebook connect flow; any other value opens no flow.
						int registeredType = app.isRegisteredPlayer();
						if (registeredType <= 0) {
							app.openUserFlow(this, "nuf_prompt");
						}
						else if (registeredType == 1) {
							// Anonymous user
							app.openUserFlow(this, "nuf_fb");
						}
					}
				}

				break;
			}
			
		case 4:
			{
				// Feedback
				if (display) {
					Intent intent = new Intent(this, YGFeedbackScreenActivity.class);
					startActivity(intent);
				}

				break;
			}
			
		case 5:
			{
				// Social invite
				if (display) {
					YGApplication app = (YGApplication)getApplication();

					// The invite id stays 0 when "type" is missing, empty or not a number.
					int id = 0;
					if (data != null) {
						MethodParamArray jsonParams = (MethodParamArray)data;
						
						String idStringType = jsonParams.get("type");
						if (idStringType != null && idStringType.length() > 0) {
							try {
								id = Integer.parseInt(idStringType);
							}
							catch (Exception e) {
							}
						}
					}
					
					app.openInvite(this, id);
				}

				break;
			}
		case 6:
			{
				// More games
				if (display) {
					Intent intent = new Intent(this, com.telsatia.lib.app.YGMoreGamesActivity.class);
					startActivity(intent);
				}

				break;
			}
			
		default:
			break;
		}
	}
	
	@Override
	protected void onGameover(ContentsStatusEvent event) {
		YGApplication app = ((YGApplication)getApplication());
		promptAppReview(this);
		
		// If the event source implements IWSRequestCallback, it receives the score-submission
		// result. In that case this activity's receivedResponse never sees the request, so ranks
		// are not refreshed here. A failed cast leaves null, and this activity is used instead.
		IWSRequestCallback callbackForScores = null;
		try {
			callbackForScores = (IWSRequestCallback)event.getSource();
		}
		catch(Exception e) {
		}
		if (callbackForScores == null) {
			callbackForScores = this;
		}

		String json = (String)event.getData();
		// An empty or unparsable result ends the call before any score, preference or database
		// change.
		if (json == null || json.length() == 0) {
			return;
		}
		
		ContentResultObject result;
		try {
			result=new ContentResultObject(json);
		}
		catch(JSONException e) {
			return;
		}
		
		// Update my scores and the local leaderboard
		
		Preferences prefs = app.getPreferences();
		
		SQLiteDatabase db = app.getWritableDatabase();
		
		Player me = app.getPlayer();

		// Timestamps here are in seconds, not milliseconds.
		long now = System.currentTimeMillis() / 1000;

		HashMap<Integer, Long> scores = new HashMap<Integer, Long>();
		
		int numLeaderboardTypes = app.getNumLeaderboardType();
		int[][] leaderboardTypes = app.getLeaderboardTypeMetaData();
		
		// For each configured leaderboard type, the score is looked up by the type's resource
		// name; a zero score means the game reported nothing for that type, and it is skipped.
		for(int i=0; i<numLeaderboardTypes; i++) {
			String scoreName = getResources().getString(leaderboardTypes[i][YGApplication.LB_TYPE_STRING]);
			long newScore = result.getGameScore(scoreName);
			
			if (newScore != 0) {
				// Update the top score
				
				newScore *= (long)app.getScoreCoefficient();
				
				Score curScore = me.getScore(leaderboardTypes[i][YGApplication.LB_TYPE]);
				if (curScore != null) {
					// The player's own Score keeps only the best score, as the local leaderboard
					// row below does.
					if (newScore > curScore.getScore()) {
						curScore.setScore(newScore);
						curScore.setCreatedTime(now);
					}
				}
				else {
					curScore = new Score();

					curScore.setYoinkId(me.getYoinkId());
					curScore.setScoreType(leaderboardTypes[i][YGApplication.LB_TYPE]);
					curScore.setScore(newScore);
					curScore.setCreatedTime(now);

					me.setScore(curScore);
				}
				
				// The map sent to the server holds this game's scaled score even when it is below
				// the stored best.
				scores.put(leaderboardTypes[i][YGApplication.LB_TYPE], newScore);
				
				// With several nonzero types, the last one in table order is recorded as last
				// played.
				prefs.setGameTypePlayedLast(leaderboardTypes[i][YGApplication.LB_TYPE]);
				
				// And update local leaderboard

				// Note: The record with the same score can exist in both local and remote
				
				ContentValues values = new ContentValues();
				// Selects this player's own row for this leaderboard type.
				String where = "leaderboard_type=" + leaderboardTypes[i][YGApplication.LB_TYPE] + " AND yoink_id=" + me.getYoinkId();
				
				Cursor cur = db.query("leaderboard_scores", new String[]{"score"}, where, null, null, null, null);
				if (cur != null) {
					if (cur.moveToFirst()) {
						// Already exists

						long score = cur.getLong(cur.getColumnIndex("score"));
						
						// An existing row is only raised, never lowered.
						if (newScore > score) {
							values.put("score", newScore);
							values.put("modifieded_time", now);
							
							db.update("leaderboard_scores", values, where, null);
						}
					}
					else {
						// Insert a new record

						values.put("leaderboard_type", curScore.getScoreType());
						values.put("yoink_id", curScore.getYoinkId());
						values.put("play_id", "");	// NULL
						values.put("nick_name", me.getNickname());
						values.put("first_name", me.getFirstName());
						values.put("last_name", me.getLastName());
						values.put("score", curScore.getScore());
						values.put("global_rank", curScore.getGlobalRank());
						values.put("friend_rank", curScore.getFriendRank());
						values.put("photo_1", me.getPhotoUrl1());
						values.put("photo_2", me.getPhotoUrl2());
						values.put("created_time", now);
						values.put("modifieded_time", now);
						values.put("server_time", now);
						
						db.insert("leaderboard_scores", null, values);
					}
					
					cur.close();
					
					// Update friend rank
					
					int rank = 1;
					where = "leaderboard_type=" + leaderboardTypes[i][YGApplication.LB_TYPE];
					cur = db.query("leaderboard_scores", null, where, null, null, null, "score DESC");
					if (cur != null) {
						if (cur.moveToFirst()) {
							do {
								values.clear();

								values.put("friend_rank", rank);

								long recId = cur.getLong(cur.getColumnIndex("_id"));
								where = "_id=" + recId;
								db.update("leaderboard_scores", values, where, null);

								rank++;

							} while(cur.moveToNext());
						}

						cur.close();
					}
				}
			}
		}
		
		// The player is saved once, after every type has been updated.
		prefs.savePlayer(me);
		
		WSRequestFactory requestFactory = app.getRequestFactory();
		int appId = ((YGApplication)getApplication()).getAppId();
		// The request timestamp is the seconds value cut to an int; if the factory returns null,
		// nothing is sent and mrequestSubmitScore stays null.
		mrequestSubmitScore = requestFactory.createRequestSubmitScores(callbackForScores, 
																	appId, 
																	scores, 
																	(int)now);
		if (mrequestSubmitScore != null) {
			mrequestSubmitScore.submit();
		}
	}

	private YGNicknameDialog mdlgNickname = null;
	/**
	 * Clears the overlay reference when the overlay is dismissed, which lets showFeedOverlay
	 * create a new one.
	 */
	DialogInterface.OnDismissListener mlistenerOnDismiss = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			mFeedOverlay = null;
		}
	};
	
	private void checkNickname() {
		// Only one nickname dialog at a time; its dismiss listener clears the field again.
		if (mdlgNickname != null) {
			return;
		}

		YGApplication app = (YGApplication)getApplication();
		
		Player me = app.getPlayer();
		String nickname = me.getNickname();
		// The prompt appears only when the nickname is null or empty.
		if (nickname == null || nickname.length() <= 0) {
			mdlgNickname = new YGNicknameDialog(this) ;
			mdlgNickname.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					mdlgNickname = null;
				}
			});
			mdlgNickname.setNicknameListener(new YGNicknameDialog.OnNicknameListener() {
				@Override
				public void onConfirmed(String nickname) {
					// Save it locally
					
					YGApplication app = (YGApplication)getApplication();
					
					Player me = app.getPlayer();
					String currentNickname = me.getNickname();
					// A nickname that differs only in case, such as "Bob" against "bob", is not
					// saved.
					if (!nickname.equalsIgnoreCase(currentNickname)) {
						me.setNickname(nickname);
						app.getPreferences().savePlayer(me);
					}
				}
			});
			mdlgNickname.show();
			
			YGLogManager.getInstance().addLog("nickname.prompt", "", System.currentTimeMillis());
		}
	}

	/**
	 * The UI post currently in progress; while it is non-null, further UI posts are refused, and
	 * it is cleared when the result dialog is dismissed.
	 */
	ContentsStatusEvent meventFBPost = null;
	private WSRequest mrequestPostFB = null;
	
	@Override
	protected void onPostOnFacebook(ContentsStatusEvent event) {
		MethodParamArray methodParams = new MethodParamArray((JSONArray)event.getData());
		if (methodParams != null) {
			// The "ui" parameter chooses the route; anything but "true" posts directly without a
			// dialog.
			boolean withUI = Boolean.parseBoolean(methodParams.get("ui"));
			if (withUI) {
				// FB post with UI
				if (meventFBPost != null) {
					// A post is already in progress, so return an error for this one
					// See onActivityResult(), showFBPostResult() for clearing the pending post

					IWSRequestCallback callback = (IWSRequestCallback)event.getSource();
					if (callback != null) {
						// The caller gets receivedError with a request whose status code is 1002,
						// and the pending post is left untouched.
						WSRequest dummyReq = new DummyRequestForErrorReturn(1002);
						callback.receivedError(dummyReq);
					}
				}
				else {
					postOnFacebookWithAuth(event);
				}
			}
			else {
				// Post on FB directly
				postOnFacebook(event);
			}
		}
	}

	protected void postOnFacebookWithAuth(ContentsStatusEvent event) {
		// Stored before login so that onActivityResult or the registration response can resume
		// this post later.
		meventFBPost = event;
		
		// With user permission popup
		// Requires login
		YGApplication app = (YGApplication)getApplication();
		
		int registeredType = app.isRegisteredPlayer(); 
		// REG_FB is tested as a bit, so a registered type that has this bit set skips the Facebook
		// connect flow.
		if ((registeredType & YGApplication.REG_FB) == 0) {
			// Not connected FB yet
			// Show NUF
			app.openUserFlow(this, "nuf_fb");
		}
		else {
			// Already registered and FB connected, post on FB wall soon
			postOnFacebookWithUI(event);
		}
	}
	
	protected void postOnFacebook(ContentsStatusEvent event) {
		// The result goes to the event source. When the source is null, this activity receives it,
		// but matches none of its request fields and so ignores it.
		IWSRequestCallback callback = (IWSRequestCallback)event.getSource();
		if (callback == null) {
			callback = this;
		}
		
		MethodParamArray methodParams = new MethodParamArray((JSONArray)event.getData());
		
		YGApplication app = (YGApplication)getApplication();
		
		if (methodParams != null) {
			String type = methodParams.get("type");
			String params = methodParams.get("params");
			String message;
			if (type != null) {
				// A "type" builds a templated message through FacebookPostObject using the score
				// coefficient; otherwise the raw "message" parameter is used. When neither yields
				// text, nothing is sent and no callback fires.
				FacebookPostObject fbPost = new FacebookPostObject(type, params, app.getScoreCoefficient());
				message = fbPost.toMessageToSubmit();
			}
			else {
				// Free style
				message = methodParams.get("message");
			}
				
			if (message != null) {
				WSRequestFactory factory = app.getRequestFactory();
				WSRequest request = factory.createRequestPostMessageOnFacebook(callback, app.getAppId(), message);
				if (request != null) {
					mRequestQueue.add(request);
					request.submit();
				}
			}
		}
	}

	/**
	 * Unlike postOnFacebook, the result comes back to this activity so it can show the result
	 * dialog, and the request is kept in mrequestPostFB to be matched there.
	 */
	protected void postOnFacebookWithUI(ContentsStatusEvent event) {
		// With UI popup
		
		YGApplication app = (YGApplication)getApplication();
		
		MethodParamArray methodParams = new MethodParamArray((JSONArray)event.getData());
		if (methodParams != null) {
			String type = methodParams.get("type");
			String params = methodParams.get("params");
			String message;
			if (type != null) {
				FacebookPostObject fbPost = new FacebookPostObject(type, params, app.getScoreCoefficient());
				message = fbPost.toMessageToSubmit();
			}
			else {
				// Free style
				message = methodParams.get("message");
			}
				
			if (message != null) {
				WSRequestFactory factory = app.getRequestFactory();
				WSRequest request = factory.createRequestPostMessageOnFacebook(YGAIRGameActivity.this, app.getAppId(), message);
				if (request != null) {
					mrequestPostFB = request;
					// The progress dialog is shown before submit and is closed by the matching
					// result handler.
					showDialog(DLG_PROGRESS_POSTING);
					request.submit();
				}
			}
		}		
	}
	
	/**
	 * Only a server-error status is examined. The body must be JSON with error.code equal to 400
	 * or 401; for example, {"error":{"code":401}} gives true. Any parse failure gives false.
	 */
	private boolean isTokenExpired(WSRequest request) {
		boolean expired = false;
	
		if (request != null) {
			if (request.getResultStatusCode() == WSRequest.STATUS_SERVER_ERROR) {
				try {
					// Check if the reason is toke expired
					String jsonString = (String) request.getResult();
					JSONObject jsonResult = new JSONObject(jsonString);
					if (jsonResult != null) {
						JSONObject jsonObjectError = jsonResult.getJSONObject("error");
						int errorCode = jsonObjectError.getInt("code");
						
						Log.i("YGAIRGame.isTokenExpired", "errorCode:" + errorCode);
						
						if (errorCode == 400 || errorCode == 401) {
							expired = true;
						}
					}
				}
				catch(Exception e) {}
			}
		}
		
		return expired;
	}
	
	/**
	 * Hides the close button and picks a default success or failure image when backgroundImageId
	 * is 0. Dismissing the dialog passes the result to the original caller and clears the pending
	 * post, which lets a new UI post start.
	 */
	private void showFBPostResult(boolean success, int backgroundImageId) {
		YGErrorDialog dialog = new YGErrorDialog(this);
		View v = dialog.findViewById(R.id.btn_close);
		v.setVisibility(View.GONE);
		
		if (success) {
			if (backgroundImageId == 0) {
				dialog.setBackgroundImage(R.drawable.fb_post_bg_success);
			}
			else {
				dialog.setBackgroundImage(backgroundImageId);
			}
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					IWSRequestCallback callback = (IWSRequestCallback)meventFBPost.getSource();
					if (callback != null) {
						callback.receivedResponse(mrequestPostFB);
					}
					
					mrequestPostFB = null;
					meventFBPost = null;
				}
			});
		}
		else {
			if (backgroundImageId == 0) {
				dialog.setBackgroundImage(R.drawable.fb_post_bg_fail_cant_find_wall);
			}
			else {
				dialog.setBackgroundImage(backgroundImageId);
			}
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					IWSRequestCallback callback = (IWSRequestCallback)meventFBPost.getSource();
					if (callback != null) {
						callback.receivedError(mrequestPostFB);
					}
					
					mrequestPostFB = null;
					meventFBPost = null;
				}
			});
		}
		
		dialog.show();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// The dialog cannot be cancelled by the user, so it stays until one of the result paths
		// calls dismissDialog.
		ProgressDialog dlg = null;
		switch(id) {
		case DLG_PROGRESS_POSTING :
			{
				dlg = new ProgressDialog(this);
				dlg.setMessage(getResources().getString(R.string.msg_in_progress_posting));
				dlg.setIndeterminate(true);
				dlg.setCancelable(false);
				
				break;
			}
			
		default:
			return null;
		}
		
		return dlg;
	}

	protected void openLeaderboard(int scoreType, boolean noBackground) {
		if (!mShownLeaderboard) {
			Intent i = new Intent(this, LeaderboardActivity.class);
			// A type of 0 or less adds no extra, so the leaderboard screen uses its own default.
			if (scoreType > 0) {
				i.putExtra("LeaderboardType", scoreType);
			}
			if (noBackground) {
				i.putExtra("NoBackground", true);
			}
			i.putExtra("LayoutId", mID_LAYOUT_LEADERBOARD_SCREEN);
			
			startActivityForResult(i, YGBaseActivity.ACT_LEADERBOARD);
			
			mShownLeaderboard = true;
		}
	}
	
	protected void openLeaderboard(int scoreType) {
		openLeaderboard(scoreType, false);
	}
	
	/**
	 * Merges the server's per-type ranks into the player's scores. A type with no local score gets
	 * one with the server's score. The created time is replaced by the server's earned time.
	 */
	private void onGotLatestRanks(WSRequest request) {
		// Set the total rank
		Object result = request.getResult();
		if (result != null) {
			LeaderboardScoreArray leaderboardResult = new LeaderboardScoreArray((JSONArray)result);
			if (leaderboardResult != null) {
				int numPlayers = leaderboardResult.length();
				
				Player me = ((YGApplication)getApplication()).getPlayer();
				
				// Stays true when no entry carries a nickname, including an empty result; the
				// locally entered nickname is then sent to the server.
				boolean noNickname = true;
				
				for(int i=0; i<numPlayers; i++) {
					LeaderboardScoreObject score = leaderboardResult.get(i);
					if (score != null) {
						int scoreType = score.getScoreType();
						Score curMyScore = me.getScore(scoreType);
						if (curMyScore == null) {
							// Create a new one
							curMyScore = new Score();

							curMyScore.setYoinkId(me.getYoinkId());
							curMyScore.setScoreType(scoreType);
							curMyScore.setScore(score.getScore());
						}

						curMyScore.setGlobalRank(score.getGlobalRank());
						curMyScore.setFriendRank(score.getFriendRank());
						curMyScore.setCreatedTime(score.getTimeEarned());

						me.setScore(curMyScore);
						
						if (score.getNickName() != null) {
							noNickname = false;
						}
					}
				}
				((YGApplication)getApplication()).getPreferences().savePlayer(me);
				
				if (noNickname) {
					// Set user-entered nickname on server
					updateNicknameOnServer(me.getNickname());
				}
			}
		}
	}
	
	public void submitLocalHighScores() {
		// A newer submission replaces any one still running.
		if (mrequestSubmitLocalScores != null) {
			mrequestSubmitLocalScores.cancel();
			mrequestSubmitLocalScores = null;
		}
		
		// Push the current records of local leaderboard up to the cloud
		
		YGApplication app = ((YGApplication)getApplication());
		Player me = app.getPlayer();

		long now = System.currentTimeMillis() / 1000;

		HashMap<Integer, Long> scores = new HashMap<Integer, Long>();
		
		int numLeaderboardTypes = app.getNumLeaderboardType();
		int[][] leaderboardTypes = app.getLeaderboardTypeMetaData();
		
		// Gathers the player's stored best score for each type, skipping types with no score or a
		// zero score.
		for(int i=0; i<numLeaderboardTypes; i++) {
			Score curScore = me.getScore(leaderboardTypes[i][YGApplication.LB_TYPE]);
			if (curScore != null) {
				long newScore = curScore.getScore(); 
				if (newScore != 0) {
					scores.put(leaderboardTypes[i][YGApplication.LB_TYPE], newScore);
				}
			}
		}
		
		WSRequestFactory requestFactory = app.getRequestFactory();
		int appId = ((YGApplication)getApplication()).getAppId();
		mrequestSubmitLocalScores = requestFactory.createRequestSubmitScores(this, 
																	appId, 
																	scores, 
																	(int)now);
		if (mrequestSubmitLocalScores != null) {
			mrequestSubmitLocalScores.submit();
		}
	}

	private void updateLocalLeaderboardCache() {
		YGApplication app = ((YGApplication)getApplication());
		app.updateLocalLeaderboardCache();
	}
	
	private void updateNicknameOnServer(String nickname) {
		// Set user-entered nickname on server
		if (nickname != null && nickname.length() != 0) {
			// Only one profile update runs at a time; a second call while one is pending is
			// dropped, not queued.
			if (mrequestUpdateProfile != null) {
				// Another update request is in process
				return;
			}

			YGApplication app = ((YGApplication)getApplication());

			String userProfile;
			try {
				JSONObject jsonProfile = new JSONObject();
				// The profile body is a JSON object with "display_name" set to the nickname.
				jsonProfile.put("display_name", nickname);
				userProfile = jsonProfile.toString();
			}
			catch (JSONException e) {
				return;
			}

			WSRequestFactory requestFactory = app.getRequestFactory();
			int appId = ((YGApplication)getApplication()).getAppId();
			mrequestUpdateProfile = requestFactory.createRequestSetUserProfile(this, appId, userProfile);
			if (mrequestUpdateProfile != null) {
				mrequestUpdateProfile.submit();
			}
		}
	}
	
	@Override
	public void receivedResponse(WSRequest request) {
		// Each outstanding request is matched by reference; a request this activity does not hold,
		// such as a direct post, is ignored.
		if (request == mrequestSubmitScore) {
			updateLocalLeaderboardCache();
			onGotLatestRanks(request);
			mrequestSubmitScore = null;
		}
		else if (request == mrequestSubmitLocalScores) {
			updateLocalLeaderboardCache();
			mrequestSubmitLocalScores = null;
		}
		else if (request == mrequestUpdateProfile) {
			mrequestUpdateProfile = null;
		}
		else if (request == mrequestPostFB) {
			// The success dialog is created before the progress dialog is dismissed.
			showFBPostResult(true, 0);
			try {
				dismissDialog(DLG_PROGRESS_POSTING);
			}
			catch(Exception e) {}
		}
		else if (request == mRegisterRequest) {
			// After server authentication succeeds, a pending UI post is retried with the new
			// session.
			if (meventFBPost != null) {
				postOnFacebookWithUI(meventFBPost);
			}
			
			// (Re)Broadcast the latest user info, should include access token
			broadcastToken(mRegisterRequest);
			
			mRegisterRequest = null;
		}
	}

	private void broadcastToken(WSRequest request) {
		try {
			// The result is read as a JSON object whose "yuser" object holds "yoink_token"; a
			// missing token makes getString throw, and that exception is swallowed.
			JSONObject json = (JSONObject)request.getResult();
			if (json != null) {
				JSONObject jsonUser = json.optJSONObject("yuser");
				if (jsonUser != null) {
					String yoinkToken = jsonUser.getString("yoink_token");
					if (yoinkToken != null && yoinkToken.length() > 0) {
						Log.i("YGAIRGameActivity.braodcastToken", "Yoink token received");
						
						// Broadcast the token
						Intent broadcastIntent = new Intent("com.telsatia.lib.intent.action.UPDATE_PLAYER_INFO");
						// The broadcast is limited to this app's own package.
						broadcastIntent.setPackage(getPackageName());
						broadcastIntent.putExtra("YoinkToken", yoinkToken);
						sendBroadcast(broadcastIntent);
					}
				}
			}
		}
		catch(JSONException e) {}
	}
	
	@Override
	public void receivedError(WSRequest request) {
		if (request == mrequestSubmitScore) {
			request.getResult();
			
			mrequestSubmitScore = null;
		}
		else if (request == mrequestSubmitLocalScores) {
			mrequestSubmitLocalScores = null;
		}
		else if (request == mrequestUpdateProfile) {
			mrequestUpdateProfile = null;
		}
		else if (request == mrequestPostFB) {
			// An expired token leaves the progress dialog up and starts a Facebook relogin. The
			// post is retried after the server authentication that follows, so the caller hears
			// nothing until then.
			boolean tokenExpired = isTokenExpired(request);
			if (tokenExpired) {
				loginFBConnect(YGAIRGameActivity.this);
			}
			else {
				showFBPostResult(false, 0);
				try {
					dismissDialog(DLG_PROGRESS_POSTING);
				}
				catch(Exception e) {}
			}
		}
		else if (request == mRegisterRequest) {
			mRegisterRequest = null;
			
			// A failed server authentication ends the pending post with the authentication-error
			// image; dismissing it reports the error to the caller.
			showFBPostResult(false, R.drawable.error_popup_bg_auth);
			try {
				dismissDialog(DLG_PROGRESS_POSTING);
			}
			catch(Exception e) {}
		}
	}
	
	private void loginFBConnect(YGAuthenticationListener listener) {
		// The listener is added before relogin so that both outcomes reach loginSucceeded or
		// loginFailed.
		FBSession.getInstance().addAuthListener(YGAIRGameActivity.this);
		FBSession.getInstance().relogin(this);
	}

	private WSRequest mRegisterRequest = null;

	@Override
	public void loginSucceeded(final String token) {
		// Passes the token to mHandler, which calls onSuccessFacebookConnect on the handler's
		// thread.
		Message msg = new Message();
		msg.what = MyHandler.MSG_SUCCESS;
		msg.obj = token;
		mHandler.sendMessage(msg);
	}

	@Override
	public void loginFailed(int errorCode, String errorMsg) {
		Message msg = new Message();
		msg.what = MyHandler.MSG_ERROR;
		msg.arg1 = errorCode;
		// Only the error code is forwarded; the message text is dropped.
		mHandler.sendMessage(msg);
	}
	
	private void onSuccessFacebookConnect(String token) {
		// Removes the listener so later session events do not reach this activity. Any earlier
		// authentication request is then replaced by a new Facebook-token request, whose result
		// arrives in receivedResponse or receivedError.
		FBSession.getInstance().removeAuthListener(YGAIRGameActivity.this);
		
		if (mRegisterRequest != null) {
			mRegisterRequest.cancel();
		}
		
		YGApplication app = (YGApplication)getApplication();
		
		WSRequestFactory requestFactory = app.getRequestFactory();
		mRegisterRequest = requestFactory.createRequestAuthByFB(this, token);
		if (mRegisterRequest != null) {
			mRegisterRequest.submit();
		}
	}

	private void onErrorAuthConnect(int errorCode, String errorMsg) {
		FBSession.getInstance().removeAuthListener(YGAIRGameActivity.this);
		showFBPostResult(false, R.drawable.error_popup_bg_auth);
		try {
			dismissDialog(DLG_PROGRESS_POSTING);
		}
		catch(Exception e) {}
	}
	
	/**
	 * Routes the two login outcomes, by message code, to the connect handlers.
	 */
	private class MyHandler extends Handler {

		public static final int MSG_SUCCESS = 0;
		public static final int MSG_ERROR = 1;
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			case MSG_SUCCESS:
				onSuccessFacebookConnect((String)msg.obj);
				break;
			case MSG_ERROR:
				onErrorAuthConnect(msg.arg1, null);
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
		
	}

	/**
	 * Never submitted. It only gives a caller's receivedError a request object whose
	 * getResultStatusCode returns the code passed in.
	 */
	public class DummyRequestForErrorReturn extends WSRequest {
		
		private int mLocalStatusCode = 0;
		
		public DummyRequestForErrorReturn(int statusCode) {
			super(null, new WSResponseStringParser(),
					new DefaultHttpClient(),
					null,
					Executors.newSingleThreadExecutor());
			
			mLocalStatusCode = statusCode;
		}

		@Override
		public int getResultStatusCode() {
			return mLocalStatusCode;
		}
	}
	
}
