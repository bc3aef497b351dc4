/*
 * Drives FriendsManagerActivity against the PlatformServer. setUp starts the server, stores the
 * registered token and posts a friend request under a guest token, so the pending list opens with
 * two players. Helpers open the activity on a list type passed in the intent, switch tabs and wait
 * for the loading spinner to go, read nicknames from the adapter, and click a button in the row
 * matching a nickname. The tests cover counters and row actions, approve all with its
 * confirmation, replies that arrive after the screen is destroyed, and the error dialog when the
 * server is down.
 */
package com.telsatia.lib.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.telsatia.lib.R;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.widget.FriendRowView;
import com.telsatia.lib.widget.YGErrorDialog;
import com.telsatia.sushiswipe.start.ProgramLauncher;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import platformserver.PlatformServer;

/**
 * The friends manager of Mika (1001): friends Jun and Ravi, a request sent to Ana, one from Lee,
 * Tom suggested.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsManagerActivityTest {

	/**
	 * Robolectric's application, used here to build intents and to look up the server URL
	 * resource.
	 */
	private final Application mApp = RuntimeEnvironment.getApplication();
	private PlatformServer mServer;
	/**
	 * Kept so a test can drive the lifecycle itself, as the in-flight test does with pause, stop
	 * and destroy.
	 */
	private ActivityController<FriendsManagerActivity> mController;
	private FriendsManagerActivity mFm;

	@Before
	public void setUp() throws Exception {
		// The launcher is used only to start the server; the program itself is not launched.
		mServer = new ProgramLauncher(null).startServer();
		// The token must be stored before any activity is built, so every list loads as this
		// player.
		ProgramLauncher.setToken("27|fb|mika-5c1e");
		// the guest 1005 asks Mika to be friends as well
		URL url = new URL(mApp.getString(mApp.getResources().getIdentifier("ws_server_url", "string", mApp.getPackageName())) + "friends/add");
		// The URL is built from a string resource looked up by name at run time, with
		// "friends/add" appended directly and no separator added.
		HttpURLConnection post = (HttpURLConnection)url.openConnection();
		post.setRequestMethod("POST");
		// This request carries a different token in the nom-token header than the one stored for
		// the app, so it reaches the server as a second player.
		post.setRequestProperty("nom-token", "27|guest|g-77aa");
		post.setDoOutput(true);
		// The body is a JSON array of player ids; closing the stream completes the body before the
		// response is read.
		OutputStream body = post.getOutputStream();
		body.write("[1001]".getBytes("UTF-8"));
		body.close();
		// getResponseCode sends the request and waits for the answer, so the server holds the
		// request before any test opens the screen.
		assertEquals(200, post.getResponseCode());
	}

	/**
	 * Opens the manager on a list, as the main menu and the feed overlay do.
	 */
	private void open(String listType) {
		Intent intent = new Intent(mApp, FriendsManagerActivity.class);
		// The extra picks the list the screen opens on; these tests pass "pending_request" and
		// "suggested".
		intent.putExtra(FriendsManagerActivity.DEFAULT_LIST_TYPE, listType);
		// setup() runs the activity through create, start and resume, so its views exist when this
		// returns.
		mController = Robolectric.buildActivity(FriendsManagerActivity.class, intent).setup();
		mFm = mController.get();
	}

	/**
	 * Opens a tab and waits for its list; returns the list.
	 */
	private ListView tab(int tabId, int groupId) throws Exception {
		mFm.findViewById(tabId).performClick();
		final View group = mFm.findViewById(groupId);
		// The tab's spinner going to GONE is the sign that its list has loaded; reading the
		// adapter any earlier could see it empty.
		assertTrue(ProgramLauncher.waitFor(() -> group.findViewById(R.id.pb_loading).getVisibility() == View.GONE));
		return (ListView)group.findViewById(R.id.lv_friends);
	}

	/**
	 * Reads from the adapter, not from child views, so rows that are not laid out are still
	 * included.
	 */
	private static String[] nicknames(ListView list) {
		String[] names = new String[list.getAdapter().getCount()];
		for (int i = 0; i < names.length; i++) {
			names[i] = ((Player)list.getAdapter().getItem(i)).getNickname();
		}
		return names;
	}

	/**
	 * Only rows currently laid out as children are searched, so a row scrolled off screen is not
	 * found and this throws AssertionError.
	 */
	private static void click(ListView list, String nickname, int buttonId) {
		for (int i = 0; i < list.getChildCount(); i++) {
			FriendRowView row = (FriendRowView)list.getChildAt(i);
			if (row.getFriend().getNickname().equals(nickname)) {
				row.findViewById(buttonId).performClick();
				return;
			}
		}
		throw new AssertionError("no row " + nickname);
	}

	private String text(int id) {
		return ((TextView)mFm.findViewById(id)).getText().toString();
	}

	@Test
	public void listsCountersAndRowActionsReachTheServer() throws Exception {
		open("pending_request");
		ListView pending = tab(R.id.tab_pending, R.id.grp_pending);
		assertArrayEquals(new String[] { "Guest 1005", "Lee" }, nicknames(pending));
		// Before any action there are 3 friends, and the counter on the selected pending tab shows
		// 2.
		assertEquals("3", text(R.id.tv_friends_num));
		assertEquals("2", text(R.id.tv_pending_num_selected));

		// Approving moves one player from pending to friends: pending goes from 2 to 1 and friends
		// from 3 to 4.
		click(pending, "Lee", R.id.btn_approve);
		assertTrue(ProgramLauncher.waitFor(() -> text(R.id.tv_pending_num).equals("1")));
		assertEquals("4", text(R.id.tv_friends_num));
		// Rejecting empties pending without changing the friends count.
		click(pending, "Guest 1005", R.id.btn_reject);
		assertTrue(ProgramLauncher.waitFor(() -> text(R.id.tv_pending_num).equals("0")));

		ListView suggested = tab(R.id.tab_suggested, R.id.grp_suggested);
		assertArrayEquals(new String[] { "Tom" }, nicknames(suggested));
		click(suggested, "Tom", R.id.btn_add);
		// The button is looked up again after the click; once the add request completes, its
		// drawable is the one created from the "sent" resource.
		ImageButton add = (ImageButton)suggested.getChildAt(0).findViewById(R.id.btn_add);
		assertTrue(ProgramLauncher.waitFor(() -> add.getDrawable() != null
				&& shadowOf(add.getDrawable()).getCreatedFromResId() == R.drawable.fm_suggested_text_sent));

		ListView friends = tab(R.id.tab_friends, R.id.grp_friends);
		assertArrayEquals(new String[] { "Jun", "Lee", "Ravi" }, nicknames(friends));
		// Ticking the box also lists players with open requests, raising the list from three to
		// five names.
		mFm.findViewById(R.id.cb_with_pending).performClick();
		assertArrayEquals(new String[] { "Ana", "Jun", "Lee", "Ravi", "Tom" }, nicknames(friends));
		ExpandableListView sort = (ExpandableListView)mFm.findViewById(R.id.grp_friends).findViewById(R.id.spn_sort_type);
		sort.expandGroup(0);
		// With group 0 expanded, flat position 2 is the group's second child, which picks the sort
		// order asserted next.
		sort.performItemClick(new View(mFm), 2, 0);
		assertArrayEquals(new String[] { "Lee", "Jun", "Ravi", "Ana", "Tom" }, nicknames(friends));

		ListView none = tab(R.id.tab_pending, R.id.grp_pending);
		// With both pending players handled, the pending tab is empty and its error message is
		// shown.
		assertEquals(0, none.getAdapter().getCount());
		assertEquals(View.VISIBLE, mFm.findViewById(R.id.tv_error_message).getVisibility());
	}

	@Test
	public void approveAllAfterConfirmMakesTheRestFriends() throws Exception {
		open("pending_request");
		ListView pending = tab(R.id.tab_pending, R.id.grp_pending);
		assertEquals(2, pending.getAdapter().getCount());
		// one rejected already; his row stays and approve all passes over him
		click(pending, "Lee", R.id.btn_reject);
		// The reject reply must arrive before approve all is pressed, so that approve all sees the
		// count of 1.
		assertTrue(ProgramLauncher.waitFor(() -> text(R.id.tv_pending_num).equals("1")));

		mFm.findViewById(R.id.grp_pending).findViewById(R.id.btn_approve_all).performClick();
		// Approve all asks for confirmation first; btn_yes on the newest dialog confirms it.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
		assertTrue(ProgramLauncher.waitFor(() -> pending.getAdapter().getCount() == 0));
		// Friends reach 4: the 3 from before plus the one approved, while the rejected player is
		// not added.
		assertTrue(ProgramLauncher.waitFor(() -> text(R.id.tv_friends_num).equals("4")));

		ListView friends = tab(R.id.tab_friends, R.id.grp_friends);
		assertArrayEquals(new String[] { "Guest 1005", "Jun", "Ravi" }, nicknames(friends));
	}

	@Test
	public void approveAllAnsweredOnAnotherTabReloadsItAndKeepsTheButton() throws Exception {
		open("pending_request");
		tab(R.id.tab_pending, R.id.grp_pending);
		// The button is kept so that its enabled state can be checked after the reply and the tab
		// change.
		View approveAll = mFm.findViewById(R.id.grp_pending).findViewById(R.id.btn_approve_all);
		// a cancelled confirmation is logged under its dotted name
		approveAll.performClick();
		// Cancelling the dialog, rather than pressing a button, takes the cancel path whose log
		// logged() looks for.
		ShadowDialog.getLatestDialog().cancel();
		assertTrue(ProgramLauncher.waitFor(() -> YGBaseActivityTest.logged(mServer, "fmpending.approve_all.cancel")));

		approveAll.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
		// answered on the friends tab, which has no approve-all button; all counts come anew
		ListView friends = tab(R.id.tab_friends, R.id.grp_friends);
		// The reply lands while the friends tab is shown; pending drops to 0 and friends rise to
		// 5, the 3 from before plus both approved.
		assertTrue(ProgramLauncher.waitFor(() -> text(R.id.tv_pending_num).equals("0")));
		assertEquals("5", text(R.id.tv_friends_num));
		assertArrayEquals(new String[] { "Guest 1005", "Jun", "Lee", "Ravi" }, nicknames(friends));
		tab(R.id.tab_pending, R.id.grp_pending);
		// Going back to the pending tab leaves the button enabled.
		assertTrue(approveAll.isEnabled());
	}

	@Test
	public void rowRequestsLeftInFlightDoNotReachTheClosedScreen() throws Exception {
		open("pending_request");
		ListView pending = tab(R.id.tab_pending, R.id.grp_pending);
		click(pending, "Lee", R.id.btn_approve);
		// the back key closes the screen before the answer comes, which then must not reach it
		mFm.onBackPressed();
		// The activity is taken through to destroyed before the server's reply can come back.
		mController.pause().stop().destroy();
		// Waiting for the approve request at the server proves that it was sent.
		assertTrue(ProgramLauncher.waitFor(() -> mServer.getReceived().stream().anyMatch(r -> r.optString("path").endsWith("/approve"))));
		// The sleep gives the reply time to arrive, and idle runs anything it posted to the main
		// looper.
		Thread.sleep(500);
		ProgramLauncher.idle();
		// The counter still shows 2, so the late reply did not update the destroyed screen.
		assertEquals("2", text(R.id.tv_pending_num));
	}

	@Test
	public void failedLoadShowsTheErrorDialogAndCloses() throws Exception {
		// Stopping the server before opening makes the first load of the suggested list fail.
		mServer.stop();
		open("suggested");
		assertTrue(ProgramLauncher.waitFor(() -> ShadowDialog.getLatestDialog() instanceof YGErrorDialog));
		Dialog error = ShadowDialog.getLatestDialog();
		assertTrue(error.isShowing());
		// The close button dismisses the error dialog and finishes the activity.
		error.findViewById(R.id.btn_close).performClick();
		ProgramLauncher.idle();
		assertFalse(error.isShowing());
		assertTrue(mFm.isFinishing());
	}
}
