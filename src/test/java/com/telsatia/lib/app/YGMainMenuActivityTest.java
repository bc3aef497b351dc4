/*
 * Tests of the main menu, which every test but the last opens through openMainMenu. That helper
 * shows the feed overlay from FeedOverlayTest with a given token, clicks its main-menu logo, and
 * builds the activity from the intent started for request code 104. The tests cover the featured
 * carousel and its indicator, image downloads that finish out of order, and the buttons a
 * registered and an unregistered player see. They also cover auto-scroll timing on the paused main
 * looper and re-selection in the indicator. The last test feeds undecodable bytes straight to
 * BitmapCacheUtil and watches for uncaught exceptions on any thread.
 */
package com.telsatia.lib.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.telsatia.lib.R;
import com.telsatia.lib.model.AppProfile;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.utils.BitmapCacheUtil;
import com.telsatia.lib.widget.YGGallery;
import com.telsatia.lib.widget.YGGalleryIndicator;
import com.telsatia.sushiswipe.start.ProgramLauncher;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The main menu, opened from the feed overlay's main-menu button.
 */
@RunWith(RobolectricTestRunner.class)
public class YGMainMenuActivityTest {

	/**
	 * JUnit makes a new test instance for each test method, so every test gets its own launcher.
	 */
	private ProgramLauncher mLauncher = new ProgramLauncher(null);

	private YGMainMenuActivity openMainMenu(String token) throws Exception {
		mLauncher.startServer();
		FeedOverlay overlay = FeedOverlayTest.showFeed(mLauncher, token);
		overlay.findViewById(R.id.iv_main_menu_logo).performClick();
		ShadowActivity.IntentForResult started = shadowOf(mLauncher.game).getNextStartedActivityForResult();
		assertEquals(104, started.requestCode);
		return Robolectric.buildActivity(YGMainMenuActivity.class, started.intent).setup().get();
	}

	/** The server's images are 64 px squares; the placeholders are smaller. */
	private static boolean served(View item, int imageId) {
		// An item or image that is not there yet counts as not served, so waitFor keeps polling
		// instead of failing on null.
		ImageView image = (item == null) ? null : (ImageView)item.findViewById(imageId);
		return image != null && image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable)image.getDrawable()).getBitmap().getWidth() == 64;
	}

	/**
	 * Sends a down and an up at the same time and point, so the view's own touch handling sees a
	 * tap; x and y are in the view's coordinates.
	 */
	private static void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void featuredCarouselFollowsTheIndicatorAndGoRunsTheSelectedAppsAction() throws Exception {
		final YGMainMenuActivity menu = openMainMenu(null);
		final YGGallery gallery = (YGGallery)menu.findViewById(R.id.gal_game_gallery);
		final YGGalleryIndicator indicator = (YGGalleryIndicator)menu.findViewById(R.id.gal_indicator);
		// Waits for the adapter, all five indicator icons, the selected screenshot and the last
		// icon to be served before anything is asserted.
		assertTrue(ProgramLauncher.waitFor(() -> gallery.getAdapter() != null && indicator.getChildCount() == 5
				&& served(gallery.getSelectedView(), R.id.iv_screenshot) && served(indicator.getChildAt(4), R.id.imgView)));
		for (int i = 0; i < 5; i++) {
			// Items are app ids 31 to 35 in order, so position 2 holds app 33.
			assertEquals(String.valueOf(31 + i), ((AppProfile)gallery.getAdapter().getItem(i)).getAppId());
		}
		assertTrue(menu.findViewById(R.id.btn_go_button).isEnabled());
		assertEquals(View.INVISIBLE, menu.findViewById(R.id.grp_loading).getVisibility());

		View icon = indicator.getChildAt(2);
		// Child bounds are in the indicator's coordinates, so this taps the centre of the third
		// icon.
		tap(indicator, (icon.getLeft() + icon.getRight()) / 2f, (icon.getTop() + icon.getBottom()) / 2f);
		ProgramLauncher.idle();
		assertEquals(2, gallery.getSelectedItemPosition());
		// The selected icon has no color filter and gets an animation, while the unselected icon
		// checked below keeps a filter.
		assertNull(((ImageView)icon.findViewById(R.id.imgView)).getColorFilter());
		assertNotNull(icon.getAnimation());
		assertNotNull(((ImageView)indicator.getChildAt(0).findViewById(R.id.imgView)).getColorFilter());

		// App 33's launch action is an app profile (type 23).
		menu.findViewById(R.id.btn_go_button).performClick();
		Intent go = shadowOf(menu).getNextStartedActivity();
		assertEquals(AppProfileActivity.class.getName(), go.getComponent().getClassName());
		assertEquals(33, go.getIntExtra("AppId", 0));

		// One screenshot's download fails last, to a port that takes it and never answers, after
		// another reached the cache: the gallery then shows that one.
		ServerSocket silent = new ServerSocket(0);
		// Adding ?new makes this a new cache key, so its screenshot has to be downloaded again.
		final AppProfile fresh = (AppProfile)gallery.getAdapter().getItem(1);
		((AppProfile)gallery.getAdapter().getItem(0)).setTitleScreenshotUrl("http://127.0.0.1:" + silent.getLocalPort() + "/shot.png");
		fresh.setTitleScreenshotUrl(fresh.getTitleScreenshotUrl() + "?new");
		((BaseAdapter)gallery.getAdapter()).notifyDataSetChanged();
		// Selecting item 0 first starts the download that hangs on the silent port; selecting item
		// 1 then starts the fresh one, which completes.
		gallery.setSelection(0);
		ProgramLauncher.idle();
		gallery.setSelection(1);
		assertTrue(ProgramLauncher.waitFor(() -> ((YGApplication)menu.getApplication()).getImageCache().hasKey(fresh.getTitleScreenshotUrl())));
		// Closing the socket makes the hanging download fail only after the fresh image is in the
		// cache.
		silent.close();
		assertTrue(ProgramLauncher.waitFor(() -> served(gallery.getSelectedView(), R.id.iv_screenshot)));
	}

	@Test
	public void registeredPlayerOpensProfileFriendsAndFeedbackAndBackFinishes() throws Exception {
		Player mika = new Player();
		mika.setNickname("Mika");
		// The saved nickname is what the feedback mail's subject names.
		new Preferences(RuntimeEnvironment.getApplication()).savePlayer(mika);
		YGMainMenuActivity menu = openMainMenu("27|fb|mika-5c1e");
		ShadowActivity shadow = shadowOf(menu);
		assertEquals(View.INVISIBLE, menu.findViewById(R.id.btn_join).getVisibility());
		// The menu's own overlay, without the main-menu button.
		FeedOverlay overlay = (FeedOverlay)ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, overlay.findViewById(R.id.grp_main_menu).getVisibility());

		assertTrue(menu.findViewById(R.id.btn_profile).isEnabled());
		menu.findViewById(R.id.btn_profile).performClick();
		assertEquals(UserProfileActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		assertTrue(menu.findViewById(R.id.btn_friend_list).isEnabled());
		menu.findViewById(R.id.btn_friend_list).performClick();
		Intent friends = shadow.getNextStartedActivity();
		assertEquals(FriendsManagerActivity.class.getName(), friends.getComponent().getClassName());
		// The friends screen is asked to open on its suggested list.
		assertEquals("suggested", friends.getStringExtra("DefaultListType"));

		menu.findViewById(R.id.btn_feedback).performClick();
		Intent mail = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:feedback@telsatia.example", mail.getDataString());
		assertEquals("Sushi Swipe feedback from Mika", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App: Sushi Swipe 1.0.0\nDevice: "));

		// Back goes through onKeyDown, which must both finish the menu and dismiss its overlay.
		menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(menu.isFinishing());
		assertFalse(overlay.isShowing());
	}

	@Test
	public void unregisteredPlayerJoinsAndTheResultIsPassedBackThenCloseFinishes() throws Exception {
		YGMainMenuActivity menu = openMainMenu(null);
		assertFalse(menu.findViewById(R.id.btn_profile).isEnabled());
		assertFalse(menu.findViewById(R.id.btn_friend_list).isEnabled());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.btn_join).getVisibility());

		menu.findViewById(R.id.btn_join).performClick();
		ShadowActivity.IntentForResult join = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals(YGNativeUserFlowActivity.class.getName(), join.intent.getComponent().getClassName());
		assertEquals(102, join.requestCode);
		// receiveResult delivers the join screen's answer to the menu's onActivityResult, and the
		// menu must copy both extras into its own result.
		shadowOf(menu).receiveResult(join.intent, Activity.RESULT_OK,
				new Intent().putExtra("UserRegistered", true).putExtra("YoinkToken", "27|email|new-1"));
		assertEquals(Activity.RESULT_OK, shadowOf(menu).getResultCode());
		assertTrue(shadowOf(menu).getResultIntent().getBooleanExtra("UserRegistered", false));
		assertEquals("27|email|new-1", shadowOf(menu).getResultIntent().getStringExtra("YoinkToken"));

		menu.findViewById(R.id.btn_close_button).performClick();
		assertTrue(menu.isFinishing());
	}

	/**
	 * Advances the paused main looper's clock by millis, running every task that falls due in that
	 * span.
	 */
	private static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void featuredCarouselAutoScrollsOneItemAPeriodWhileShown() throws Exception {
		YGMainMenuActivity menu = openMainMenu(null);
		final YGGallery gallery = (YGGallery)menu.findViewById(R.id.gal_game_gallery);
		assertTrue(ProgramLauncher.waitFor(() -> gallery.getAdapter() != null && gallery.getCurrentPosition() == 0));
		gallery.startAutoScroll(1000);
		idleFor(500);
		gallery.startAutoScroll(1000); // started again, as on a resume
		// With period 1000, start at 0 ms and restart at 500 ms, then idle to 1500 ms: two live
		// schedules would step at 1000 and 1500 ms and reach position 2, so position 1 shows the
		// restart replaced the first schedule.
		idleFor(1000);
		assertEquals(1, gallery.getCurrentPosition());
		// off the screen it stands still, back on it goes on
		ViewGroup parent = (ViewGroup)gallery.getParent();
		int index = parent.indexOfChild(gallery);
		parent.removeView(gallery);
		// Detached for 3000 ms, three periods, the selected item must stay at 1.
		idleFor(3000);
		assertEquals(1, gallery.getSelectedItemPosition());
		parent.addView(gallery, index);
		// Re-attached at its old index, one more period moves it to 2, and the selected view must
		// be the gallery's current child.
		idleFor(1000);
		assertEquals(2, gallery.getCurrentPosition());
		assertSame(gallery.getSelectedView(), gallery.getCurrentChild());
		// a gallery whose items have not come yet
		new YGGallery(menu).startAutoScroll(10);
		// Idling one period lets any scheduled step run on a gallery with no adapter; the test
		// passes only if nothing throws.
		idleFor(10);
	}

	@Test
	public void indicatorGivenItsItemsAgainMarksTheSelectedOne() throws Exception {
		YGMainMenuActivity menu = openMainMenu(null);
		final YGGalleryIndicator indicator = (YGGalleryIndicator)menu.findViewById(R.id.gal_indicator);
		assertTrue(ProgramLauncher.waitFor(() -> indicator.getChildCount() == 5 && indicator.getChildAt(0).isSelected()));
		// Setting the same adapter again rebuilds the icons; selecting 1 before they are laid out
		// and 0 afterwards must still leave icon 0 marked.
		indicator.setAdapter(indicator.getAdapter());
		indicator.setSelection(1); // before its items are laid out again
		ProgramLauncher.idle();
		indicator.setSelection(0);
		assertTrue(indicator.getChildAt(0).isSelected());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void undecodableImageBytesAreDroppedWithoutKillingTheirThread() throws Exception {
		List<Throwable> died = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Records exceptions from any thread that dies without its own handler, so a failure on a
		// background thread shows up in died.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> died.add(e));
		try {
			BitmapCacheUtil cache = new BitmapCacheUtil(Robolectric.buildActivity(Activity.class).get());
			// Four bytes are far too few to decode into a bitmap.
			cache.setCacheImage("http://127.0.0.1/truncated.png", new byte[] { (byte)0x89, 'P', 'N', 'G' });
			// Gives any background decode time to run and fail before the checks.
			Thread.sleep(500);
			assertTrue(died.isEmpty());
			// The failed entry must not be kept in the cache.
			assertNull(cache.getCacheImage("http://127.0.0.1/truncated.png"));
		} finally {
			// The default handler is process-wide, so it is put back even when an assertion fails.
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
	}
}
