/*
 * Drives registration end to end through the game's showNewUserFlow extension function. setUp
 * launches the whole program and waits for start-up to store a local token. open() calls the
 * function the way the game would, takes the activity it started for result and builds that
 * activity from the same intent. registeredToken() waits for that activity to finish, checks its
 * result against the stored token and hands the result back to the game activity, sharing the
 * intent kept in mStarted.
 */
package com.telsatia.lib.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import air.com.adobe.appentry.AppEntry;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.telsatia.lib.R;
import com.telsatia.sushiswipe.start.ProgramLauncher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Registration as the game opens it with showNewUserFlow, for a player who has not registered.
 */
@RunWith(RobolectricTestRunner.class)
public class YGNativeUserFlowActivityTest {

	/**
	 * The running program; its game activity is the AppEntry whose extension context open() calls
	 * into.
	 */
	private ProgramLauncher mLauncher;
	/**
	 * Set by open() and read by registeredToken(), so the result is delivered against the intent
	 * the game actually started.
	 */
	private Intent mStarted;

	@Before
	public void setUp() throws Exception {
		// A null screen directory means no PNGs are written.
		mLauncher = new ProgramLauncher(null);
		// The server is started before launch so it is answering when the program starts.
		mLauncher.startServer();
		mLauncher.launch();
		// the local token the application gives a new player at its start comes first
		final Preferences prefs = new Preferences(mLauncher.game);
		// waitFor gives up after 500 polls 20 ms apart (about ten seconds) and returns false, so
		// the assert turns a timeout into a failure.
		assertTrue(ProgramLauncher.waitFor(() -> prefs.getYoinkToken() != null));
	}

	/**
	 * The flow name travels as element 0 of a one-element Array, and that Array is the call's only
	 * argument.
	 */
	private YGNativeUserFlowActivity open(String flow) throws Exception {
		FREContext context = ((AppEntry)mLauncher.game).getExtensionContext();
		FREArray args = FREArray.newArray(1);
		args.setObjectAt(0, FREObject.newObject(flow));
		// Map.get gives null for an unknown name, so a missing function fails here with a
		// NullPointerException.
		context.getFunctions().get("showNewUserFlow").call(context, new FREObject[] { args });
		ShadowActivity.IntentForResult started = shadowOf(mLauncher.game).getNextStartedActivityForResult();
		assertEquals(102, started.requestCode);
		mStarted = started.intent;
		// setup() takes the activity through create, start and resume, so its views exist before
		// the test clicks them.
		return Robolectric.buildActivity(YGNativeUserFlowActivity.class, mStarted).setup().get();
	}

	/**
	 * Waits for the flow to end, hands its result to the game and returns the token it gave.
	 */
	private String registeredToken(Activity nuf) throws Exception {
		// isFinishing turns true once the activity calls finish(), which is where it has set its
		// result.
		assertTrue(ProgramLauncher.waitFor(() -> nuf.isFinishing()));
		assertEquals(Activity.RESULT_OK, shadowOf(nuf).getResultCode());
		Intent data = shadowOf(nuf).getResultIntent();
		// The false default makes a missing extra fail the assert.
		assertTrue(data.getBooleanExtra("UserRegistered", false));
		String token = data.getStringExtra("YoinkToken");
		assertEquals(token, new Preferences(nuf).getYoinkToken());
		// receiveResult runs the game activity's onActivityResult with this data, and idle() runs
		// whatever that posts to the main looper.
		shadowOf(mLauncher.game).receiveResult(mStarted, Activity.RESULT_OK, data);
		ProgramLauncher.idle();
		return token;
	}

	@Test
	public void promptRegistersWithNicknameAndEmail() throws Exception {
		YGNativeUserFlowActivity nuf = open("nuf_prompt");
		((EditText)nuf.findViewById(R.id.tv_email)).setText("kai@example.com");
		nuf.findViewById(R.id.btn_agree).performClick();
		// An email alone is not enough: agreeing without a nickname must show the nickname error.
		assertEquals(View.VISIBLE, nuf.findViewById(R.id.iv_nickname_error).getVisibility());

		((EditText)nuf.findViewById(R.id.et_nickname)).setText("Kai");
		nuf.findViewById(R.id.btn_agree).performClick();
		// YGApplicationTest maps a token holding the email marker to REG_EMAIL, which the next
		// asserts check.
		assertTrue(registeredToken(nuf).contains("|email|"));
		YGApplication app = (YGApplication)nuf.getApplication();
		assertEquals(YGApplication.REG_EMAIL, app.isRegisteredPlayer());
		assertEquals("Kai", app.getPlayer().getNickname());
	}

	@Test
	public void facebookFlowSignsInAtOnce() throws Exception {
		YGNativeUserFlowActivity nuf = open("nuf_fb");
		// This flow needs no input; the token it returns must carry the fb marker.
		assertTrue(registeredToken(nuf).contains("|fb|"));
		assertEquals(YGApplication.REG_FB, ((YGApplication)nuf.getApplication()).isRegisteredPlayer());
	}

	@Test
	public void tokenTheGameBroadcastsAfterFacebookSignInIsKept() throws Exception {
		// the Facebook session reports a sign-in the game asked for
		((YGAIRGameActivity)mLauncher.game).loginSucceeded("fb-token");
		final Preferences prefs = new Preferences(mLauncher.game);
		// The token is written asynchronously, so this polls. setUp has already seen a token
		// stored, so contains is not called on null.
		assertTrue(ProgramLauncher.waitFor(() -> prefs.getYoinkToken().contains("|fb|")));
		assertEquals(YGApplication.REG_FB, ((YGApplication)mLauncher.game.getApplication()).isRegisteredPlayer());
	}
}
