/*
 * Exercises the feed overlay end to end under Robolectric. The static showFeed helper sets the
 * token, launches the program, calls the game extension's showFeed function with true and returns
 * the newest dialog as a FeedOverlay. The registered-player test then checks the rotator, the
 * expandable list, the screens its rows open, Back handling, a reshow and setFeeds; the
 * unregistered test checks the ad rotator and the paid image; the last test parses a FeedObject on
 * its own. Network traffic is confirmed through the requests PlatformServer records, so mServer
 * must come from startServer before feedRequests runs.
 */
package com.telsatia.lib.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.com.adobe.appentry.AppEntry;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.google.ads.AdView;
import com.telsatia.lib.R;
import com.telsatia.lib.model.Feed;
import com.telsatia.lib.ws.model.FeedObject;
import com.telsatia.sushiswipe.start.ProgramLauncher;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import platformserver.PlatformServer;

/**
 * The feed overlay the game shows with showFeed(true): feeds for a registered player, ads for
 * anyone else.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedOverlayTest {

	/**
	 * JUnit builds a new test-class instance for each test method, so every test starts from a
	 * launcher no other test has used.
	 */
	private ProgramLauncher mLauncher = new ProgramLauncher(null);
	/**
	 * Only the registered-player test assigns this; feedRequests dereferences it, so calling that
	 * helper in a test that drops the server would throw NullPointerException.
	 */
	private PlatformServer mServer;

	/**
	 * Starts the program for the player holding the token (none: unregistered) and lets the game
	 * call showFeed(true).
	 */
	static FeedOverlay showFeed(ProgramLauncher launcher, String token) throws Exception {
		// The token has to be stored before launch() so that the program starts signed in as that
		// player.
		if (token != null) {
			ProgramLauncher.setToken(token);
		}
		launcher.launch();
		// The cast assumes the game activity is the AIR AppEntry; its extension context maps
		// native function names to the callable functions.
		FREContext context = ((AppEntry)launcher.game).getExtensionContext();
		// The function gets one FREArray whose element 0 is the boolean true, wrapped in the
		// FREObject[] that the FRE call signature takes.
		FREArray args = FREArray.newArray(1);
		args.setObjectAt(0, FREObject.newObject(true));
		context.getFunctions().get("showFeed").call(context, new FREObject[] { args });
		// Running posted main-looper work first puts the dialog on screen before it is fetched; a
		// dialog shown after the overlay would make the cast below fail.
		ProgramLauncher.idle();
		return (FeedOverlay)ShadowDialog.getLatestDialog();
	}

	/**
	 * Counts the recorded requests to the feeds path; the initial load makes one and each expand
	 * adds one, so the wait after the first expand looks for 2.
	 */
	private int feedRequests() {
		int count = 0;
		for (JSONObject request : mServer.getReceived()) {
			// optString gives "" for a request with no path, which counts as 0.
			count += request.optString("path").equals("/apps/27/feeds") ? 1 : 0;
		}
		return count;
	}

	private static String message(View feedView) {
		return ((TextView)feedView.findViewById(R.id.tv_feed_message)).getText().toString();
	}

	@Test
	public void registeredPlayerSeesNewestFeedsExpandsTheRefreshedListAndOpensFeeds() throws Exception {
		mServer = mLauncher.startServer();
		FeedOverlay overlay = showFeed(mLauncher, "27|fb|mika-5c1e");
		final ViewFlipper rotator = (ViewFlipper)overlay.findViewById(R.id.flipper_feeds);
		// Polls until the rotator holds one child per feed; waitFor returns a boolean that the
		// assertion checks.
		assertTrue(ProgramLauncher.waitFor(() -> rotator.getChildCount() == 5));
		assertEquals("Lee scored 30500 in Sushi Swipe", message(rotator.getChildAt(0)));
		// The bundled feeds' photo is a path, asked of the server.
		assertTrue(ProgramLauncher.waitFor(() -> mServer.getReceived().stream()
				.anyMatch(r -> r.optString("path").equals("/img/feed_sushi.png"))));
		// A registered player gets the feed rotator and not the ads group.
		assertEquals(View.VISIBLE, overlay.findViewById(R.id.grp_feed_rotator).getVisibility());
		assertEquals(View.GONE, overlay.findViewById(R.id.grp_ads_rotator).getVisibility());

		// Expand: the list slides up and is filled again from the server through the cache.
		final View shown = rotator.getChildAt(0);
		// The expand click has to happen after shown is captured, so the wait can tell that the
		// rotator was rebuilt with new views.
		overlay.findViewById(R.id.btn_expand_feeds).performClick();
		// Both conditions must hold: a second feeds request went out and the rotator's first child
		// was replaced.
		assertTrue(ProgramLauncher.waitFor(() -> feedRequests() == 2 && rotator.getChildAt(0) != shown));
		assertEquals(View.VISIBLE, overlay.findViewById(R.id.grp_feed_list).getVisibility());
		assertEquals(View.GONE, overlay.findViewById(R.id.grp_feed_rotator).getVisibility());
		ListView list = (ListView)overlay.findViewById(R.id.lv_feeds);
		// The list holds the same five feeds; position 2 is checked by its Feed message.
		assertEquals(5, list.getCount());
		assertEquals("New game Puzzle Pop, pop bubbles against the clock", ((Feed)list.getItemAtPosition(2)).getMessage());

		ShadowActivity game = shadowOf(mLauncher.game);
		// Each row opens a different screen according to its feed action. Row 0 starts the
		// leaderboard for a result with the request code and extras asserted, row 1 starts the
		// friends manager on its pending list, and row 2 starts an app profile.
		list.performItemClick(null, 0, 0);
		// Fetching the started activity consumes the record, so each getNextStartedActivity call
		// below sees the start made by the following click.
		ShadowActivity.IntentForResult leaderboard = game.getNextStartedActivityForResult();
		assertEquals(LeaderboardActivity.class.getName(), leaderboard.intent.getComponent().getClassName());
		assertEquals(103, leaderboard.requestCode);
		assertEquals(116, leaderboard.intent.getIntExtra("LeaderboardType", 0));
		assertEquals(R.layout.leaderboard_screen, leaderboard.intent.getIntExtra("LayoutId", 0));
		list.performItemClick(null, 1, 1);
		Intent friends = game.getNextStartedActivity();
		assertEquals(FriendsManagerActivity.class.getName(), friends.getComponent().getClassName());
		assertEquals("pending_request", friends.getStringExtra("DefaultListType"));
		list.performItemClick(null, 2, 2);
		Intent profile = game.getNextStartedActivity();
		assertEquals(AppProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(31, profile.getIntExtra("AppId", 0));

		// Hiding undoes expand: the list group goes and the rotator group comes back.
		overlay.findViewById(R.id.btn_hide_feeds).performClick();
		assertEquals(View.GONE, overlay.findViewById(R.id.grp_feed_list).getVisibility());
		assertEquals(View.VISIBLE, overlay.findViewById(R.id.grp_feed_rotator).getVisibility());
		overlay.findViewById(R.id.btn_expand_feeds).performClick();
		// With the list open, Back is consumed by the overlay (dispatchKeyEvent returns true),
		// closes the list and leaves the overlay showing.
		assertTrue(overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(View.GONE, overlay.findViewById(R.id.grp_feed_list).getVisibility());
		assertTrue(overlay.isShowing());
		// With the list hidden, Back goes to the game, which acts on the key's release.
		overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Both the down and the up event are needed because the game finishes on the key's
		// release, not on its press.
		overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(mLauncher.game.isFinishing());

		// Dismissed while the last expand's refresh is under way and shown again: expand loads.
		overlay.dismiss();
		// before is captured after show, so the wait below only passes on a change made by this
		// expand.
		overlay.show();
		final View before = rotator.getChildAt(0);
		overlay.findViewById(R.id.btn_expand_feeds).performClick();
		assertTrue(ProgramLauncher.waitFor(() -> rotator.getChildAt(0) != before));

		// Feeds given by the caller replace the list's and the rotator's.
		Feed given = new Feed();
		given.setMessage("Given feed");
		// setFeeds takes an ArrayList; a single given feed brings the list to one row and puts its
		// message in the rotator's first view.
		overlay.setFeeds(new ArrayList<Feed>(Arrays.asList(given)));
		assertEquals(1, list.getCount());
		assertEquals("Given feed", message(rotator.getChildAt(0)));
	}

	@Test
	public void unregisteredPlayerSeesAdsOrThePaidImageBothOpeningTheMainMenu() throws Exception {
		// The server is started but not kept, since this test inspects no requests.
		mLauncher.startServer();
		FeedOverlay overlay = showFeed(mLauncher, null);
		// A second idle lets the ad views settle before their visibility is read.
		ProgramLauncher.idle();
		assertEquals(View.VISIBLE, overlay.findViewById(R.id.grp_ads_rotator).getVisibility());
		assertEquals(View.GONE, overlay.findViewById(R.id.grp_feed_rotator).getVisibility());
		// The AdView is the first child of the ads container.
		View ad = ((android.view.ViewGroup)overlay.findViewById(R.id.admob_ads)).getChildAt(0);
		assertTrue(ad instanceof AdView);
		assertEquals(View.VISIBLE, ad.getVisibility());
		assertEquals("NO_FILL", ((TextView)overlay.findViewById(R.id.tv_ads_message)).getText().toString());
		ShadowActivity game = shadowOf(mLauncher.game);
		// Closing the ads starts the main menu for a result, with the request code asserted below.
		overlay.findViewById(R.id.btn_close_ads).performClick();
		ShadowActivity.IntentForResult menu = game.getNextStartedActivityForResult();
		assertEquals(YGMainMenuActivity.class.getName(), menu.intent.getComponent().getClassName());
		assertEquals(104, menu.requestCode);

		((YGApplication)mLauncher.game.getApplication()).setPaid(true);
		// setPaid alone changes nothing on screen; switchFeedRotator re-reads the flag, hiding the
		// AdView and showing the paid image.
		overlay.switchFeedRotator();
		assertEquals(View.GONE, ad.getVisibility());
		assertEquals(View.VISIBLE, overlay.findViewById(R.id.iv_paid_ads).getVisibility());
		// The paid image opens the same main menu, with the same request code, as the close
		// button.
		overlay.findViewById(R.id.iv_paid_ads).performClick();
		menu = game.getNextStartedActivityForResult();
		assertEquals(YGMainMenuActivity.class.getName(), menu.intent.getComponent().getClassName());
		assertEquals(104, menu.requestCode);
	}

	@Test
	public void feedWithoutDataKeepsItsTextAndHasNoPhotoOrAction() throws Exception {
		// The JSON holds only feedid and message, so the message is kept exactly as given, colons
		// included, with no photo URL and ACTION_NONE as the action.
		FeedObject feed = new FeedObject("{\"feedid\":506,\"message\":\"Tip: swipe :fast:\"}");
		assertEquals("Tip: swipe :fast:", feed.getMessage());
		assertNull(feed.getPhotoUrl());
		assertEquals(FeedObject.ACTION_NONE, feed.getFeedAction());
	}
}
