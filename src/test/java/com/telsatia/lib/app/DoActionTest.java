/*
 * Checks YGApplication.doAction for action types 1, 11, 12, 21 and 22. Each test passes a JSON
 * launch string from a plain caller activity and inspects the next activity intent the caller
 * started. Type 1 falls back to the app profile when the app is absent. Type 11 picks the "goog"
 * entry from markets and shows the coming-soon dialog when there are none. Types 12, 21 and 22
 * carry their value as data or an extra.
 */
package com.telsatia.lib.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ImageView;

import com.telsatia.lib.R;
import com.telsatia.lib.widget.YGErrorDialog;
import com.telsatia.lib.ws.model.AppActionObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * YGApplication.doAction for each action type, on actions as the screens hold them (an app
 * profile's "launch" object, wrapped as an AppActionObject). Type 23 is covered by
 * AppProfileActivityTest, which opens the profile that way.
 */
@RunWith(RobolectricTestRunner.class)
public class DoActionTest {

	/**
	 * JUnit makes a new instance for each test, so every test gets its own caller with no leftover
	 * started intents.
	 */
	private Activity mCaller = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * Returns null when the action started no activity, as in the case with no markets.
	 */
	private Intent doAction(String launch) throws Exception {
		((YGApplication)mCaller.getApplication()).doAction(mCaller, new AppActionObject(launch));
		return shadowOf(mCaller).getNextStartedActivity();
	}

	@Test
	public void appActionStartsTheInstalledAppElseItsProfile() throws Exception {
		// With checkActivities on, Robolectric refuses to start an activity that nothing resolves,
		// so the uninstalled app cannot be started.
		shadowOf(mCaller.getApplication()).checkActivities(true);
		String launch = "{\"type\":1,\"appid\":31,\"package\":\"com.telsatia.puzzlepop\",\"activity\":\".MainActivity\"}";
		Intent profile = doAction(launch);
		assertEquals(AppProfileActivity.class.getName(), profile.getComponent().getClassName());
		// The profile intent carries the app id under "AppId", here 31.
		assertEquals(31, profile.getIntExtra("AppId", 0));

		// The relative activity ".MainActivity" resolves against the package, as this full
		// component name shows.
		ComponentName app = new ComponentName("com.telsatia.puzzlepop", "com.telsatia.puzzlepop.MainActivity");
		shadowOf(mCaller.getPackageManager()).addActivityIfNotPresent(app);
		assertEquals(app, doAction(launch).getComponent());
	}

	@Test
	public void marketActionOpensTheMarketElseComingSoon() throws Exception {
		// The "amzn" entry comes first, yet the "goog" URL is chosen, and the intent's flags are
		// exactly FLAG_ACTIVITY_NEW_TASK.
		Intent market = doAction("{\"type\":11,\"markets\":[{\"market_type\":\"amzn\",\"data\":{\"url\":\"amzn://apps/android?p=x\"}},"
				+ "{\"market_type\":\"goog\",\"data\":{\"url\":\"market://details?id=com.telsatia.wordbloom\"}}]}");
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.telsatia.wordbloom", market.getDataString());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, market.getFlags());

		// Without a markets list nothing is started, and a coming-soon error dialog shows instead.
		assertNull(doAction("{\"type\":11}"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof YGErrorDialog && dialog.isShowing());
		ImageView background = (ImageView)dialog.findViewById(R.id.iv_bg);
		assertEquals(R.drawable.market_coming_soon, shadowOf(background.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void marketActionSkipsAnEntryThatIsNoMarket() throws Exception {
		// A null entry ahead of the "goog" one is passed over rather than failing the action.
		Intent market = doAction("{\"type\":11,\"markets\":[null,"
				+ "{\"market_type\":\"goog\",\"data\":{\"url\":\"market://details?id=com.telsatia.wordbloom\"}}]}");
		assertEquals("market://details?id=com.telsatia.wordbloom", market.getDataString());
	}

	@Test
	public void urlActionViewsTheUrl() throws Exception {
		Intent view = doAction("{\"type\":12,\"url\":\"https://games.telsatia.example/news\"}");
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://games.telsatia.example/news", view.getDataString());
	}

	@Test
	public void userActionOpensTheNamedUserFlow() throws Exception {
		Intent flow = doAction("{\"type\":21,\"name\":\"nuf_prompt\"}");
		assertEquals(YGNativeUserFlowActivity.class.getName(), flow.getComponent().getClassName());
		// The flow name travels as the "UserflowName" string extra.
		assertEquals("nuf_prompt", flow.getStringExtra("UserflowName"));
	}

	@Test
	public void leaderboardActionOpensThatLeaderboard() throws Exception {
		Intent leaderboard = doAction("{\"type\":22,\"lbid\":116}");
		assertEquals(LeaderboardActivity.class.getName(), leaderboard.getComponent().getClassName());
		// The leaderboard id, 116, travels as the "LeaderboardType" int extra.
		assertEquals(116, leaderboard.getIntExtra("LeaderboardType", 0));
	}
}
