/*
 * Checks the rules of YGApplication directly on the Robolectric application. These are how the
 * markers in the stored token map to registration flags, how app_data state is written, deleted
 * and read back, and how the marketplace meta-data picks the Chartboost id and signature and
 * whether ads are shown.
 */
package com.telsatia.sushiswipe.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.telsatia.lib.app.YGApplication;
import com.telsatia.sushiswipe.start.ProgramLauncher;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the application's jobs rest on: registration markers, the app state store and the
 * per-marketplace settings.
 */
@RunWith(RobolectricTestRunner.class)
public class YGApplicationTest {

	/**
	 * The application Robolectric creates for the test. No launch happens here, so each method
	 * works on it directly.
	 */
	private final YGApplication mApp = (YGApplication)RuntimeEnvironment.getApplication();

	/**
	 * Rewrites the marketplace meta-data through the shadow package manager, so reads of the
	 * application's meta-data made after this call see the new value.
	 */
	private void setMarket(String market) {
		shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName())
				.applicationInfo.metaData.putString(YGApplication.META_MARKET_PLACE, market);
	}

	@Test
	public void registrationComesFromTheTokenMarkers() throws Exception {
		// setToken waits until start-up has stored its own local token, so that background write
		// cannot overwrite the tokens set in the loop below.
		ProgramLauncher.setToken(null);
		// Worked cases: "27|fb||email|d" must give REG_FB | REG_EMAIL, so the flags combine as
		// bits. "27|guest||fb|g" must give REG_GUEST only, and a plain UUID or an unknown marker
		// gives REG_NONE.
		String[] tokens = { null, "0f8fad5b-d9cb-469f-a165-70867728950e", "27|nomarker|x", "27|guest|g",
				"27|guest||fb|g", "27|fb|a", "27|goog|b", "27|email|c", "27|fb||email|d" };
		int[] expected = { YGApplication.REG_NONE, YGApplication.REG_NONE, YGApplication.REG_NONE,
				YGApplication.REG_GUEST, YGApplication.REG_GUEST, YGApplication.REG_FB, YGApplication.REG_GG,
				YGApplication.REG_EMAIL, YGApplication.REG_FB | YGApplication.REG_EMAIL };
		int[] actual = new int[tokens.length];
		for (int i = 0; i < tokens.length; i++) {
			mApp.getPreferences().setYoinkToken(tokens[i]);
			actual[i] = mApp.isRegisteredPlayer();
		}
		// Comparing the whole arrays as strings shows every mismatched case in a single failure.
		assertEquals(Arrays.toString(expected), Arrays.toString(actual));
	}

	@Test
	public void appStateInsertsUpdatesDeletesAndTheNewestRowWins() {
		assertNull(mApp.getAppState("level"));
		mApp.setAppState("level", "3");
		mApp.setAppState("level", "4");
		assertEquals("4", mApp.getAppState("level"));
		// Setting null must delete the entry, so the next read gives null.
		mApp.setAppState("level", null);
		assertNull(mApp.getAppState("level"));

		SQLiteDatabase db = mApp.getWritableDatabase();
		// Rows are inserted with times 2000, 3000, 1000. The expected value "skin-3000" is neither
		// the first nor the last row inserted, only the one with the greatest modifieded_time.
		for (long time : new long[] { 2000, 3000, 1000 }) {
			ContentValues row = new ContentValues();
			row.put("tag", "skin");
			row.put("value", "skin-" + time);
			row.put("modifieded_time", time);
			db.insert("app_data", null, row);
		}
		assertEquals("skin-3000", mApp.getAppState("skin"));
	}

	@Test
	public void adSettingsFollowTheMarketplace() {
		// The manifest's own marketplace is "goog", with ads allowed.
		assertEquals("goog", mApp.getTargetMarketplace());
		assertEquals("sushiswipe-cb-goog", mApp.getCBAppId());
		assertEquals("sushiswipe-cb-sig-goog", mApp.getCBAppSignature());
		assertTrue(mApp.canShowAds());

		setMarket("amzn");
		assertEquals("sushiswipe-cb-amzn", mApp.getCBAppId());
		assertEquals("sushiswipe-cb-sig-amzn", mApp.getCBAppSignature());

		setMarket("motoe");
		// "motoe" gets the goog ids, yet ads must be off.
		assertEquals("sushiswipe-cb-goog", mApp.getCBAppId());
		assertFalse(mApp.canShowAds());

		setMarket("goog");
		// Being paid turns ads off even on the goog marketplace.
		mApp.setPaid(true);
		assertFalse(mApp.canShowAds());
	}
}
