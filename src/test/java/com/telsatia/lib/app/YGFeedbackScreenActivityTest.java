/*
 * Drives the feedback screen in Robolectric, starting from a game launched against a local
 * platform server. The game's showFeedback extension function starts the screen, and the recorded
 * intent is built into a real activity whose web view must load the unpacked local page. A
 * contentsFinished request through its JavaScript bridge must then close it, leaving event types 5
 * and 6 in the event manager and both feedback entries in the server log. The second test sets the
 * contents' app state directly, once as a URL root and once with no root.
 */
package com.telsatia.lib.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.com.adobe.appentry.AppEntry;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.DialogInterface;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.telsatia.sushiswipe.start.ProgramLauncher;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import platformserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class YGFeedbackScreenActivityTest {

	private final YGApplication mApp = (YGApplication)RuntimeEnvironment.getApplication();

	@Test
	public void feedbackShowsTheRestoredContentsUntilThePageFinishes() throws Exception {
		ProgramLauncher launcher = new ProgramLauncher(null);
		PlatformServer server = launcher.startServer();
		launcher.launch();
		File page = new File(mApp.getApplicationInfo().dataDir, "contents/nuf_registered/index.html");
		// Both conditions must hold before the screen opens: the page file exists and the state
		// key ending in .save reads null.
		assertTrue(ProgramLauncher.waitFor(() -> page.exists() && mApp.getAppState("nuf_registered.root.save") == null));
		List<Integer> events = new ArrayList<Integer>();
		// Registered only now, so events raised during launch stay out of the list compared at the
		// end.
		mApp.getPFEventManager().registerListener(event -> events.add(event.getType()));

		FREContext context = ((AppEntry)launcher.game).getExtensionContext();
		context.getFunctions().get("showFeedback").call(context, new FREObject[] { FREArray.newArray(0) });
		ProgramLauncher.idle();
		// Robolectric records started activities instead of running them, so the screen is built
		// from the recorded intent.
		Intent intent = shadowOf(launcher.game).getNextStartedActivity();
		ActivityController<YGFeedbackScreenActivity> controller =
				Robolectric.buildActivity(YGFeedbackScreenActivity.class, intent).setup();
		YGFeedbackScreenActivity feedback = controller.get();
		assertEquals("file://" + page.getPath(), shadowOf(feedback.mContentsView).getLastLoadedUrl());

		Object bridge = shadowOf(feedback.mContentsView).getJavascriptInterface("ygbridge");
		// The bridge's class is reached only by reflection; setAccessible lets invoke succeed even
		// when that class is not public.
		Method processRequest = bridge.getClass().getMethod("processRequest", String.class);
		processRequest.setAccessible(true);
		processRequest.invoke(bridge, "{\"method\":\"contentsFinished\"}");
		ProgramLauncher.idle();
		assertTrue(feedback.isFinishing());
		// Runs the rest of the lifecycle so whatever the screen does on pause, stop or destroy has
		// happened before the events and logs are checked.
		controller.pause().stop().destroy();

		assertEquals("[5, 6]", events.toString());
		assertTrue(ProgramLauncher.waitFor(() -> YGBaseActivityTest.logged(server, "feedback.start")
				&& YGBaseActivityTest.logged(server, "feedback.end")));
	}

	/**
	 * Contents at a URL load as they are; without the contents an alert says so and its OK
	 * closes the screen.
	 */
	@Test
	public void feedbackWithoutLocalContents() throws Exception {
		mApp.setAppState("nuf_registered.root", "https://feedback.example/contents", "text");
		// The start page is joined to the root with a slash, giving the root URL followed by
		// /index.html.
		mApp.setAppState("nuf_registered.start_page", "index.html", "text");
		YGFeedbackScreenActivity atUrl = Robolectric.setupActivity(YGFeedbackScreenActivity.class);
		assertEquals("https://feedback.example/contents/index.html", shadowOf(atUrl.mContentsView).getLastLoadedUrl());

		// A null value clears the root, so this screen shows the not-available alert instead of
		// loading anything.
		mApp.setAppState("nuf_registered.root", null);
		YGFeedbackScreenActivity missing = Robolectric.setupActivity(YGFeedbackScreenActivity.class);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mApp.getText(com.telsatia.lib.R.string.nuf_not_available_title), shadowOf(alert).getTitle());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ProgramLauncher.idle();
		assertTrue(missing.isFinishing());
	}
}
