/*
 * Starts the whole program through ProgramLauncher and checks what the game's side sees. The first
 * test checks that the game activity is a YGAIRGameActivity whose extension context is bound to it
 * and reports no registration. The second waits for the server to record one play start, then
 * pauses and stops the game. It then checks that both the game start and game end logs reach the
 * server, posting stored logs when the end is still waiting in app_log.
 */
package com.telsatia.sushiswipe.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import air.com.adobe.appentry.AppEntry;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.telsatia.lib.app.YGAIRGameActivity;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.sushiswipe.start.ProgramLauncher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import platformserver.PlatformServer;

/**
 * The program starts as Android starts it and reaches the game with the extension live.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startReachesTheGameWithTheExtensionLive() throws Exception {
		// No screen directory, so no screenshots are written.
		ProgramLauncher launcher = new ProgramLauncher(null);
		launcher.startServer();
		launcher.launch();

		assertTrue(launcher.game instanceof YGAIRGameActivity);
		FREContext context = ((AppEntry)launcher.game).getExtensionContext();
		// AppEntry leaves the context null when its activity names no extension initializer, so a
		// non-null value shows the extension was loaded.
		assertNotNull(context);
		assertEquals(launcher.game, context.getActivity());
		// The call takes an empty Array. getAsBool throws FRETypeMismatchException unless the
		// result holds a Boolean.
		FREObject registered = context.getFunctions().get("isRegisteredPlayer")
				.call(context, new FREObject[] { FREArray.newArray(0) });
		assertEquals(false, registered.getAsBool());
	}

	@Test
	public void gameHostSendsThePlayStartAndLogsItsLifeCycle() throws Exception {
		ProgramLauncher launcher = new ProgramLauncher(null);
		final PlatformServer server = launcher.startServer();
		launcher.launch();
		// Polls until exactly one play start is recorded. A second one arriving between polls
		// would keep the condition false until the timeout.
		assertTrue(ProgramLauncher.waitFor(() -> server.getPlayStarts().size() == 1));

		// pause() then stop() take the game through onPause and onStop, the life-cycle end the
		// logs report.
		launcher.gameController.pause().stop();
		// game.end is stored by a thread of its own, which the stop's post may outrun; the end then
		// waits in app_log for the next post.
		final SQLiteDatabase db = ((YGApplication)launcher.game.getApplication()).getReadableDatabase();
		// The server records the prefixed tag, while app_log holds the bare "game.end".
		assertTrue(ProgramLauncher.waitFor(() -> tags(server).contains("nom.sushiswipe.platform.game.end")
				|| DatabaseUtils.queryNumEntries(db, "app_log", "tag=?", new String[] { "game.end" }) > 0));
		// Sends the stored logs, including a game.end still waiting in app_log.
		YGLogManager.getInstance().postLogs();
		assertTrue(ProgramLauncher.waitFor(() -> tags(server).containsAll(Arrays.asList(
				"nom.sushiswipe.platform.game.start", "nom.sushiswipe.platform.game.end"))));
	}

	private static List<String> tags(PlatformServer server) {
		List<String> tags = new ArrayList<String>();
		for (JSONObject log : server.getLogs()) {
			// optString gives an empty string for a log without a tag, so such logs never match.
			tags.add(log.optString("tag"));
		}
		return tags;
	}
}
