package com.telsatia.sushiswipe.start;

import air.com.adobe.appentry.AppEntry;

import com.adobe.fre.FREContext;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import platformserver.PlatformServer;

/**
 * The start command (see README): runs the program in Robolectric, its host here, with the
 * platform server stand-in on loopback, prints each screen it reaches and writes a PNG of each
 * under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {

	@Test
	public void start() throws Exception {
		ProgramLauncher launcher = new ProgramLauncher(new File("target/screens"));
		PlatformServer server = launcher.startServer();
		System.out.println("platform server stand-in: " + server);
		launcher.launch();

		FREContext context = ((AppEntry)launcher.game).getExtensionContext();
		System.out.println("extension context live, functions: " + context.getFunctions().keySet());
		server.stop();
	}
}
