package com.telsatia.sushiswipe.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import air.com.adobe.appentry.AppEntry;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.telsatia.lib.app.YGAIRGameActivity;
import com.telsatia.sushiswipe.start.ProgramLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The program starts as Android starts it and reaches the game with the extension live.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startReachesTheGameWithTheExtensionLive() throws Exception {
		ProgramLauncher launcher = new ProgramLauncher(null);
		launcher.startServer();
		launcher.launch();

		assertTrue(launcher.game instanceof YGAIRGameActivity);
		FREContext context = ((AppEntry)launcher.game).getExtensionContext();
		assertNotNull(context);
		assertEquals(launcher.game, context.getActivity());
		FREObject registered = context.getFunctions().get("isRegisteredPlayer")
				.call(context, new FREObject[] { FREArray.newArray(0) });
		assertEquals(false, registered.getAsBool());
	}
}
