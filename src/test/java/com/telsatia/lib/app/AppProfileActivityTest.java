/*
 * Exercises the app profile screen under Robolectric. Each test starts the server through
 * ProgramLauncher and sends a type 23 action through YGApplication.doAction from a plain caller
 * activity. It then builds AppProfileActivity from the intent that call started. Across app ids
 * 33, 36 and 99, the tests check the loaded images and description page, the nine-patch
 * description background, both outcomes of the market button, and a server error dialog whose
 * close button finishes the screen. Each wait on asynchronous loading asserts that
 * ProgramLauncher.waitFor returned true.
 */
package com.telsatia.lib.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.telsatia.lib.R;
import com.telsatia.lib.widget.YGErrorDialog;
import com.telsatia.lib.ws.model.AppActionObject;
import com.telsatia.sushiswipe.start.ProgramLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app profile, opened by the app profile action (type 23) that YGApplication.doAction runs.
 */
@RunWith(RobolectricTestRunner.class)
public class AppProfileActivityTest {

	/**
	 * Builds the action JSON by concatenation, so appId 33 gives {"type":23,"appid":33}; asserting
	 * the started intent's class here makes a wrong target fail before any test body runs.
	 */
	private AppProfileActivity openProfile(int appId) throws Exception {
		// The server is started before the profile is built because the profile's images and page
		// are checked as coming from it.
		new ProgramLauncher(null).startServer();
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		((YGApplication)caller.getApplication()).doAction(caller,
				new AppActionObject("{\"type\":23,\"appid\":" + appId + "}"));
		Intent started = shadowOf(caller).getNextStartedActivity();
		assertEquals(AppProfileActivity.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(AppProfileActivity.class, started).setup().get();
	}

	/** The server's images are 64 px squares. */
	private static boolean served(Activity activity, int imageId) {
		// The short-circuit keeps the cast from running on any drawable that is not a
		// BitmapDrawable, which counts as not served.
		ImageView image = (ImageView)activity.findViewById(imageId);
		return image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable)image.getDrawable()).getBitmap().getWidth() == 64;
	}

	@Test
	public void profileShowsItsImagesAndPageOnceAllHaveLoadedAndMarketOpensTheMarket() throws Exception {
		final AppProfileActivity profile = openProfile(33);
		// All four image views must hold a served bitmap before the page is checked.
		assertTrue(ProgramLauncher.waitFor(() -> served(profile, R.id.iv_bg) && served(profile, R.id.iv_desc_bg_app)
				&& served(profile, R.id.iv_footer_bg_app) && served(profile, R.id.iv_title)));
		WebView page = (WebView)profile.findViewById(R.id.wv_desc);
		ShadowWebView shadowPage = shadowOf(page);
		// The description page URL carries the app id in its path, here 33.
		assertTrue(shadowPage.getLastLoadedUrl().endsWith("/apps/33/description.html"));
		// The loading message stays visible until the page reports it has finished.
		assertEquals(View.VISIBLE, profile.findViewById(R.id.grp_loading_message).getVisibility());

		// The host's part: the web engine ends loading the page.
		shadowPage.getWebViewClient().onPageFinished(page, shadowPage.getLastLoadedUrl());
		// Finishing the page hides the loading message and shows the page, the title and the
		// market button.
		assertEquals(View.GONE, profile.findViewById(R.id.grp_loading_message).getVisibility());
		assertEquals(View.VISIBLE, page.getVisibility());
		assertEquals(View.VISIBLE, profile.findViewById(R.id.iv_title).getVisibility());
		assertEquals(View.VISIBLE, profile.findViewById(R.id.btn_market).getVisibility());

		// For app 33 the market button starts an ACTION_VIEW intent on the app's market URI.
		profile.findViewById(R.id.btn_market).performClick();
		Intent market = shadowOf(profile).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.telsatia.gardendrop", market.getDataString());
	}

	/**
	 * Native graphics mode is needed so that drawing onto a Canvas produces real pixels to
	 * compare.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void descriptionBackgroundDrawsTheServersPictureThroughTheTemplatesNinePatch() throws Exception {
		final AppProfileActivity profile = openProfile(33);
		final ImageView desc = (ImageView)profile.findViewById(R.id.iv_desc_bg_app);
		assertTrue(ProgramLauncher.waitFor(() -> desc.getDrawable() instanceof NinePatchDrawable));
		// Draws the nine-patch into a fresh 64 by 64 bitmap so its centre pixel can be sampled.
		Bitmap drawn = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		desc.getDrawable().setBounds(0, 0, 64, 64);
		desc.getDrawable().draw(new Canvas(drawn));
		Bitmap template = BitmapFactory.decodeResource(profile.getResources(), R.drawable.crosssell_desc_bg);
		// The test only passes when the drawn centre pixel differs from the template's pixel at
		// (8, 8).
		assertNotEquals(template.getPixel(8, 8), drawn.getPixel(32, 32));
	}

	@Test
	public void appWithoutMarketDataShowsComingSoon() throws Exception {
		// App 36 has no market data; once the page URL is set the profile has loaded, and a market
		// click then shows the coming-soon dialog, identified by its background resource.
		final AppProfileActivity profile = openProfile(36);
		final ShadowWebView shadowPage = shadowOf((WebView)profile.findViewById(R.id.wv_desc));
		assertTrue(ProgramLauncher.waitFor(() -> shadowPage.getLastLoadedUrl() != null));
		profile.findViewById(R.id.btn_market).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof YGErrorDialog && dialog.isShowing());
		ImageView background = (ImageView)dialog.findViewById(R.id.iv_bg);
		assertEquals(R.drawable.market_coming_soon, shadowOf(background.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void profileTheServerLacksShowsTheErrorAndClosingItClosesTheScreen() throws Exception {
		// App 99 gets the server error dialog; idle runs after the close click so that the
		// finishing state can be observed.
		final AppProfileActivity profile = openProfile(99);
		assertTrue(ProgramLauncher.waitFor(() -> ShadowDialog.getLatestDialog() instanceof YGErrorDialog));
		Dialog error = ShadowDialog.getLatestDialog();
		ImageView message = (ImageView)error.findViewById(R.id.iv_message);
		assertEquals(R.drawable.error_msg_server, shadowOf(message.getDrawable()).getCreatedFromResId());
		error.findViewById(R.id.btn_close).performClick();
		ProgramLauncher.idle();
		assertTrue(profile.isFinishing());
	}
}
