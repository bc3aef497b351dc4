/*
 * Tests how often the game shows the review prompt and how the prompt's buttons affect later
 * prompts. Before each test the game is launched through ProgramLauncher with the server running.
 * The prompts helper then calls promptAppReview repeatedly and records whether mdlgAppReview is
 * showing after each call. The tests also check that a market type of "amzn" in the manifest
 * metadata yields no prompt after resetPromptAppReview.
 */
package com.telsatia.lib.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.telsatia.lib.R;
import com.telsatia.sushiswipe.start.ProgramLauncher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The review prompt the game shows after a game over.
 */
@RunWith(RobolectricTestRunner.class)
public class AppReviewPromptTest {

	/**
	 * A fresh game activity is assigned by launch before each test.
	 */
	private YGAIRGameActivity mGame;

	@Before
	public void launch() throws Exception {
		ProgramLauncher launcher = new ProgramLauncher(null);
		launcher.startServer();
		mGame = (YGAIRGameActivity)launcher.launch();
	}

	@Test
	public void everyFourthGameOverPromptsAndYesOpensTheMarketForGood() throws Exception {
		// "false false false true" means that of four calls, only the fourth showed the prompt.
		assertEquals("false false false true", prompts(4));
		mGame.mdlgAppReview.findViewById(R.id.btn_yes).performClick();
		Intent[] market = new Intent[1];
		// A one-element array lets the lambda keep the intent it fetched; non-VIEW intents are
		// skipped until a VIEW one arrives.
		assertTrue(ProgramLauncher.waitFor(() -> (market[0] = shadowOf(mGame).getNextStartedActivity()) != null
				&& Intent.ACTION_VIEW.equals(market[0].getAction())));
		assertEquals("market://details?id=com.telsatia.sushiswipe", String.valueOf(market[0].getData()));
		assertEquals("false false false false false false false false", prompts(8));
	}

	@Test
	public void laterAndCloseOnlyDismissNoStopsAndAmznNeverPrompts() throws Exception {
		assertEquals("false false false true", prompts(4));
		mGame.mdlgAppReview.findViewById(R.id.btn_later).performClick();
		// Later and close leave the count running, so the next four calls show the prompt on the
		// fourth again.
		assertEquals("false false false true", prompts(4));
		mGame.mdlgAppReview.findViewById(R.id.btn_close).performClick();
		assertEquals("false false false true", prompts(4));
		// After no, eight further calls never show it.
		mGame.mdlgAppReview.findViewById(R.id.btn_no).performClick();
		assertEquals("false false false false false false false false", prompts(8));

		shadowOf(mGame.getPackageManager()).getInternalMutablePackageInfo(mGame.getPackageName())
				.applicationInfo.metaData.putString("com.telsatia.pkginfo.market.type", "amzn");
		((YGApplication)mGame.getApplication()).resetPromptAppReview();
		// Even after the reset, eight calls with market type "amzn" show nothing.
		assertEquals("false false false false false false false false", prompts(8));
	}

	/**
	 * Calls promptAppReview as a game over does; for each call, whether the prompt showed.
	 */
	private String prompts(int calls) {
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < calls; i++) {
			ProgramLauncher.idle();
			mGame.promptAppReview(mGame);
			// The null check covers calls made before the dialog exists; each result is prefixed
			// with a space except the first.
			shown.append(i == 0 ? "" : " ").append(mGame.mdlgAppReview != null && mGame.mdlgAppReview.isShowing());
		}
		return shown.toString();
	}
}
