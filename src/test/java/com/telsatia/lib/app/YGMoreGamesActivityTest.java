/*
 * Tests of the more games screen, opened through the game's showMoreGames extension function
 * against a local platform server whose received requests mServer records. The first test walks
 * the category tabs, icon grid, description and get-it button, then checks that a hanging icon
 * download cannot replace a newer cached icon. The second ages the cache files on disk to show the
 * categories are reused within five minutes and fetched again after. The third runs description
 * downloads by hand to finish them out of order and closes a screen at once. The fourth stops the
 * server and expects the connection error dialog.
 */
package com.telsatia.lib.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.com.adobe.appentry.AppEntry;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.telsatia.lib.R;
import com.telsatia.lib.model.AppProfile;
import com.telsatia.lib.widget.MoreGamesTabSlider;
import com.telsatia.lib.widget.YGErrorDialog;
import com.telsatia.sushiswipe.start.ProgramLauncher;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import platformserver.PlatformServer;

/**
 * The more games screen, opened by the game's showMoreGames.
 */
@RunWith(RobolectricTestRunner.class)
public class YGMoreGamesActivityTest {

	private ProgramLauncher mLauncher = new ProgramLauncher(null);
	/**
	 * Set by startServer in each test before categoryRequests reads it.
	 */
	private PlatformServer mServer;

	/**
	 * Returns the controller rather than the activity so a test can drive the rest of the
	 * lifecycle, as the third test does with destroy.
	 */
	private ActivityController<YGMoreGamesActivity> moreGames() throws Exception {
		FREContext context = ((AppEntry)mLauncher.game).getExtensionContext();
		assertTrue(context.getFunctions().get("showMoreGames").call(context, new FREObject[0]).getAsBool());
		Intent started = shadowOf(mLauncher.game).getNextStartedActivity();
		return Robolectric.buildActivity(YGMoreGamesActivity.class, started).setup();
	}

	private YGMoreGamesActivity showMoreGames() throws Exception {
		return moreGames().get();
	}

	private int categoryRequests() {
		int count = 0;
		for (JSONObject request : mServer.getReceived()) {
			// Counts only category list requests, so image or description fetches do not change
			// the totals the cache test compares.
			count += request.optString("path").equals("/lists/more_games/categories") ? 1 : 0;
		}
		return count;
	}

	/** The server's images are 64 px squares; the placeholders are smaller. */
	private static boolean served(ImageView image) {
		return image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable)image.getDrawable()).getBitmap().getWidth() == 64;
	}

	private static String title(GridView grid, int position) {
		// Reads the adapter's item, so it works whether or not the grid has laid out that row.
		return ((AppProfile)grid.getAdapter().getItem(position)).getTitle();
	}

	@Test
	public void tabsIconsAndDescriptionOfTheChosenAppAndGetItRunsItsLaunchAction() throws Exception {
		mServer = mLauncher.startServer();
		mLauncher.launch();
		final YGMoreGamesActivity screen = showMoreGames();
		final MoreGamesTabSlider tabs = (MoreGamesTabSlider)screen.findViewById(R.id.gal_tabs);
		final GridView grid = (GridView)screen.findViewById(R.id.gv_app_icons);
		final TextView description = (TextView)screen.findViewById(R.id.tv_description);
		final ImageView image = (ImageView)screen.findViewById(R.id.iv_main_image);
		assertTrue(ProgramLauncher.waitFor(() -> tabs.getCount() == 3 && grid.getChildCount() == 3
				&& served((ImageView)grid.getChildAt(2).findViewById(R.id.iv_image)) && served(image)
				&& description.getText().length() > 0));
		int tint = screen.getResources().getColor(R.color.mgames_nom_btn);
		// The cast holds only if the logo's filter is a PorterDuffColorFilter, whose color must be
		// the nom button color.
		assertEquals(tint, ((PorterDuffColorFilter)((ImageView)screen.findViewById(R.id.iv_nom_logo)).getColorFilter()).getColor());
		assertEquals("Puzzle", ((TextView)tabs.getSelectedView().findViewById(R.id.tv_tab_caption)).getText().toString());
		assertEquals("Tile Tales", ((TextView)grid.getChildAt(2).findViewById(R.id.tv_caption)).getText().toString());
		// The description is the title, a blank line, then the text; trim drops the surrounding
		// whitespace.
		assertEquals("Puzzle Pop\n\nPop matching bubbles in short timed rounds.", description.getText().toString().trim());

		// The arrows wrap around: right to Arcade, left twice to the last tab, Casual.
		screen.findViewById(R.id.btn_right).performClick();
		ProgramLauncher.idle();
		assertEquals("Rocket Rally", title(grid, 0));
		screen.findViewById(R.id.btn_left).performClick();
		screen.findViewById(R.id.btn_left).performClick();
		ProgramLauncher.idle();
		// Starting at tab 0, right gives 1, and the two lefts give 0 and then 2, the last of the
		// three tabs.
		assertEquals(2, tabs.getSelectedItemPosition());
		assertEquals("Sushi Swipe", title(grid, 1));

		// No view is passed; only position 1 and id 1 reach the item click handling.
		grid.performItemClick(null, 1, 1);
		assertTrue(ProgramLauncher.waitFor(() -> description.getText().toString().startsWith("Sushi Swipe")));
		screen.findViewById(R.id.btn_getit).performClick();
		Intent market = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		// The get-it action opens the store's details URI for the chosen app's package.
		assertEquals("market://details?id=com.telsatia.sushiswipe", market.getDataString());

		// One icon's download fails last, to a port that takes it and never answers, after another
		// reached the cache: the grid then shows that one.
		ServerSocket silent = new ServerSocket(0);
		final AppProfile fresh = (AppProfile)grid.getAdapter().getItem(1);
		((AppProfile)grid.getAdapter().getItem(0)).setAppIconUrl("http://127.0.0.1:" + silent.getLocalPort() + "/icon.png");
		// The ?new suffix makes a new cache key, so this icon is downloaded again while item 0's
		// request hangs on the silent port.
		fresh.setAppIconUrl(fresh.getAppIconUrl() + "?new");
		((BaseAdapter)grid.getAdapter()).notifyDataSetChanged();
		assertTrue(ProgramLauncher.waitFor(() -> ((YGApplication)screen.getApplication()).getImageCache().hasKey(fresh.getAppIconUrl())));
		// Closing the socket fails the hanging download only after the fresh icon is in the cache.
		silent.close();
		assertTrue(ProgramLauncher.waitFor(() -> served((ImageView)grid.getChildAt(1).findViewById(R.id.iv_image))));
	}

	/** Makes the cached answers older (the clock the cache reads is the wall clock). */
	private void age(Duration duration) {
		for (File file : mLauncher.game.getCacheDir().listFiles()) {
			// Moving each file's modification time back by the duration makes the cache see it as
			// that much older.
			file.setLastModified(file.lastModified() - duration.toMillis());
		}
	}

	@Test
	public void categoriesAreKeptForFiveMinutes() throws Exception {
		mServer = mLauncher.startServer();
		mLauncher.launch();
		final MoreGamesTabSlider first = (MoreGamesTabSlider)showMoreGames().findViewById(R.id.gal_tabs);
		assertTrue(ProgramLauncher.waitFor(() -> first.getCount() == 3));

		// Four minutes old is inside the five-minute limit, so the categories come from the cache
		// and the server still has just one request.
		age(Duration.ofMinutes(4));
		final MoreGamesTabSlider cached = (MoreGamesTabSlider)showMoreGames().findViewById(R.id.gal_tabs);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(3, cached.getCount());
		assertEquals(1, categoryRequests());

		// Two more minutes make six in all, past the limit, so a second request goes out.
		age(Duration.ofMinutes(2));
		final MoreGamesTabSlider expired = (MoreGamesTabSlider)showMoreGames().findViewById(R.id.gal_tabs);
		assertTrue(ProgramLauncher.waitFor(() -> expired.getCount() == 3 && categoryRequests() == 2));
	}

	/** The description downloads wait until the test runs them. */
	@Test
	public void anOutrunDescriptionDownloadAndAScreenClosedAtOnceShowNothing() throws Exception {
		mServer = mLauncher.startServer();
		mLauncher.launch();
		final ArrayList<Runnable> downloads = new ArrayList<Runnable>();
		// AsyncTask work now queues into downloads and runs only when the test calls run, which
		// fixes the order the downloads finish in.
		ShadowPausedAsyncTask.overrideExecutor(downloads::add);
		ActivityController<YGMoreGamesActivity> screen = moreGames();
		GridView grid = (GridView)screen.get().findViewById(R.id.gv_app_icons);
		// Exactly one download is queued before any app is chosen.
		assertTrue(ProgramLauncher.waitFor(() -> downloads.size() == 1));
		downloads.remove(0).run();
		ProgramLauncher.idle();

		// A second app is chosen, then the first again (its text cached) before the download ends.
		grid.performItemClick(null, 1, 1);
		grid.performItemClick(null, 0, 0);
		// Item 1's download finishes only now, after item 0 was chosen again, so the description
		// must stay on item 0 with the progress hidden.
		downloads.remove(0).run();
		ProgramLauncher.idle();
		assertTrue(((TextView)screen.get().findViewById(R.id.tv_description)).getText().toString().startsWith("Puzzle Pop"));
		assertEquals(View.INVISIBLE, screen.get().findViewById(R.id.grp_progress_desc).getVisibility());

		// Closed before the cached categories are read.
		moreGames().destroy();
		// Idling lets the cached-categories work reach a destroyed screen; the test passes only if
		// nothing throws.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	@Test
	public void failedLoadShowsTheConnectionErrorAndClosesOnDismiss() throws Exception {
		mServer = mLauncher.startServer();
		mLauncher.launch();
		// Stopping the server before the screen opens makes its first load fail.
		mServer.stop();
		YGMoreGamesActivity screen = showMoreGames();
		assertTrue(ProgramLauncher.waitFor(() -> ShadowDialog.getLatestDialog() instanceof YGErrorDialog));
		Dialog dialog = ShadowDialog.getLatestDialog();
		ImageView message = (ImageView)dialog.findViewById(R.id.iv_message);
		// The dialog's image must be the connection error drawable, checked by the resource it was
		// created from.
		assertEquals(R.drawable.error_msg_connection, shadowOf(message.getDrawable()).getCreatedFromResId());
		dialog.findViewById(R.id.btn_close).performClick();
		ProgramLauncher.idle();
		assertTrue(screen.isFinishing());
	}
}
