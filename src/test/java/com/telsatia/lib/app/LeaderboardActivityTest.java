/*
 * Opens LeaderboardActivity the way the game does. open() stores the player in Preferences,
 * launches the program, calls the extension's showLeaderboard, checks the request code and type of
 * the started intent, then builds the activity from that intent. The tests cover loading tabs from
 * the server and the database cache, the highlighted own row, the ticker, closing with a result, a
 * table that stays empty, a blank last name, and the nickname prompt shown when no nickname is
 * stored.
 */
package com.telsatia.lib.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import air.com.adobe.appentry.AppEntry;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.telsatia.lib.R;
import com.telsatia.lib.model.Player;
import com.telsatia.sushiswipe.start.ProgramLauncher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import platformserver.PlatformServer;

/**
 * The leaderboard as the game opens it with showLeaderboard.
 */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardActivityTest {

	private ProgramLauncher mLauncher;
	private PlatformServer mServer;

	@Before
	public void setUp() {
		// A fresh launcher and server are made before each test, so no data carries over between
		// tests.
		mLauncher = new ProgramLauncher(null);
		mServer = mLauncher.startServer();
	}

	/**
	 * Launches the game as the player of the token and opens the leaderboard through showLeaderboard.
	 */
	private LeaderboardActivity open(String token, int yoinkId, String nickname) throws Exception {
		// setToken returns the Preferences the player is saved into; saving before launch makes
		// the program start with that player, even with a null token, id 0 and no nickname.
		final Preferences prefs = ProgramLauncher.setToken(token);
		Player me = new Player();
		me.setYoinkId(yoinkId);
		me.setNickname(nickname);
		prefs.savePlayer(me);
		mLauncher.launch();

		FREContext context = ((AppEntry)mLauncher.game).getExtensionContext();
		FREArray args = FREArray.newArray(1);
		// The function's single argument is the number 0.
		args.setObjectAt(0, FREObject.newObject(0));
		context.getFunctions().get("showLeaderboard").call(context, new FREObject[] { args });
		// showLeaderboard starts the activity for a result from the game; Robolectric only records
		// the start, so the activity is built from the recorded intent below.
		ShadowActivity.IntentForResult started = shadowOf(mLauncher.game).getNextStartedActivityForResult();
		assertEquals(103, started.requestCode);
		assertEquals(116, started.intent.getIntExtra(LeaderboardActivity.LEADERBOARD_TYPE, 0));
		return Robolectric.buildActivity(LeaderboardActivity.class, started.intent).setup().get();
	}

	private static String[] nicknames(ListView list) {
		String[] names = new String[list.getAdapter().getCount()];
		for (int i = 0; i < names.length; i++) {
			names[i] = ((Player)list.getAdapter().getItem(i)).getNickname();
		}
		return names;
	}

	@Test
	public void registeredPlayerSeesHisRankingsAndTheTopPlayer() throws Exception {
		LeaderboardActivity lb = open("27|fb|mika-5c1e", 1001, "Mika");
		ListView list = (ListView)lb.findViewById(R.id.lv_leader_board);
		View loading = lb.findViewById(R.id.pb_loading);
		assertEquals(View.VISIBLE, lb.findViewById(R.id.grp_leaderboard_types).getVisibility());

		// the bundled ranking is refreshed with his friends' from the server, his row highlighted
		assertTrue(ProgramLauncher.waitFor(() -> loading.getVisibility() == View.GONE));
		assertArrayEquals(new String[] { "Jun", "Ravi", "Mika" }, nicknames(list));
		// Only the player's own row, index 2 in the friends table, has its highlight background
		// shown.
		assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.iv_leaderboard_item_background).getVisibility());
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.iv_leaderboard_item_background).getVisibility());
		ViewFlipper ticker = (ViewFlipper)lb.findViewById(R.id.flipper_feeds);
		// The ticker's first child is a TextView showing the top score.
		assertEquals("High Score: #1 is Lee with 30500", ((TextView)ticker.getChildAt(0)).getText().toString());

		lb.findViewById(R.id.tab_global).performClick();
		assertTrue(ProgramLauncher.waitFor(() -> loading.getVisibility() == View.GONE));
		assertArrayEquals(new String[] { "Lee", "Jun", "Ravi", "Mika", "Tom", "Ana" }, nicknames(list));
		// back on a cached table, the list goes to his row
		lb.findViewById(R.id.tab_friends).performClick();
		lb.findViewById(R.id.tab_global).performClick();
		// Back on the cached global table, the selection goes to index 3, the player's row in the
		// order asserted above.
		assertEquals(3, list.getSelectedItemPosition());

		lb.findViewById(R.id.btn_navi_close).performClick();
		assertTrue(lb.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(lb).getResultCode());
		// Closing finishes the activity with RESULT_OK and CLICK_NEXT as the exit type.
		assertEquals(LeaderboardActivity.CLICK_NEXT, shadowOf(lb).getResultIntent().getIntExtra(LeaderboardActivity.EXIT_TYPE, 0));
	}

	@Test
	public void tabWhoseTableIsEmptyShowsNoRows() throws Exception {
		LeaderboardActivity lb = open("27|fb|mika-5c1e", 1001, "Mika");
		ListView list = (ListView)lb.findViewById(R.id.lv_leader_board);
		View loading = lb.findViewById(R.id.pb_loading);
		assertTrue(ProgramLauncher.waitFor(() -> loading.getVisibility() == View.GONE));
		// The friends table loaded with three rows.
		assertEquals(3, list.getAdapter().getCount());

		// no top 10 cached and none to be had
		mServer.stop();
		// With nothing cached and the server stopped, the top 10 tab ends its loading with zero
		// rows.
		lb.findViewById(R.id.tab_top10).performClick();
		assertTrue(ProgramLauncher.waitFor(() -> loading.getVisibility() == View.GONE));
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void rowOfAPlayerWithAnEmptyLastNameShowsNoName() throws Exception {
		LeaderboardActivity lb = open("27|fb|mika-5c1e", 1001, "Mika");
		ListView list = (ListView)lb.findViewById(R.id.lv_leader_board);
		View loading = lb.findViewById(R.id.pb_loading);
		assertTrue(ProgramLauncher.waitFor(() -> loading.getVisibility() == View.GONE));
		// the server's answer kept in the cache: Jun without a last name
		mServer.stop();
		((YGApplication)lb.getApplication()).getWritableDatabase().execSQL("UPDATE leaderboard_scores SET last_name = '' WHERE nick_name = 'Jun'");
		// Leaving the tab and coming back makes the friends table reload from the edited cache,
		// since the server is stopped.
		lb.findViewById(R.id.tab_global).performClick();
		lb.findViewById(R.id.tab_friends).performClick();
		assertTrue(ProgramLauncher.waitFor(() -> loading.getVisibility() == View.GONE));
		// The row with the blank last name shows an empty name, while the next row still gets its
		// formatted name.
		assertEquals("", ((TextView)list.getChildAt(0).findViewById(R.id.tv_playername)).getText().toString());
		assertEquals("(Ravi N)", ((TextView)list.getChildAt(1).findViewById(R.id.tv_playername)).getText().toString());
	}

	@Test
	public void playerWithoutNicknameChoosesOneAndKeepsIt() throws Exception {
		LeaderboardActivity lb = open(null, 0, null);
		// With no stored nickname, the leaderboard type tabs are hidden and a nickname prompt is
		// shown.
		assertEquals(View.GONE, lb.findViewById(R.id.grp_leaderboard_types).getVisibility());

		Dialog prompt = ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		// OK on an empty field keeps the prompt open and shows the error icon.
		prompt.findViewById(R.id.btn_ok).performClick();
		assertTrue(prompt.isShowing());
		assertEquals(View.VISIBLE, prompt.findViewById(R.id.iv_nickname_error).getVisibility());

		((EditText)prompt.findViewById(R.id.et_nickname)).setText(" Kai ");
		prompt.findViewById(R.id.btn_ok).performClick();
		assertFalse(prompt.isShowing());
		// Surrounding spaces are trimmed, so " Kai " is stored as "Kai".
		assertEquals("Kai", new Preferences(lb).loadPlayer().getNickname());
	}
}
