package com.telsatia.sushiswipe.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import com.telsatia.lib.R;
import com.telsatia.lib.app.Preferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import platformserver.PlatformServer;

/**
 * Runs the program in Robolectric the way Android would: the launcher activity that the manifest
 * names plays the logo (the host's part: the video ends), then starts the game activity, which
 * loads the native extension on the AIR stand-in. The platform server stand-in answers on
 * loopback. Used by the start command and by the tests that go through the whole program.
 */
public class ProgramLauncher {

	private final Application mApp = RuntimeEnvironment.getApplication();
	private final File mScreenDir;
	private int mScreenCount = 0;

	/** The launcher activity and the game activity once reached. */
	public Activity launcher;
	public Activity game;
	/** The intent the launcher started the game with, for handing the game's result back. */
	public Intent gameIntent;
	/** Drive the two activities' life cycles (e.g. when the game it started returns). */
	public ActivityController<? extends Activity> launcherController;
	public ActivityController<? extends Activity> gameController;

	/**
	 * @param screenDir where a PNG of each screen reached is written, or null for none
	 */
	public ProgramLauncher(File screenDir) {
		mScreenDir = screenDir;
	}

	/**
	 * Starts the server stand-in with its seed data.
	 */
	public PlatformServer startServer() {
		PlatformServer server = PlatformServer.start(mApp);
		server.reset();
		return server;
	}

	/**
	 * Starts the launcher, lets the logo video end and starts the game activity.
	 */
	public Activity launch() throws Exception {
		Intent main = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
		Class<? extends Activity> launcherClass =
				Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class);
		launcherController = Robolectric.buildActivity(launcherClass, main).setup();
		launcher = launcherController.get();
		screen(launcher, "logo");

		VideoView logo = (VideoView)launcher.findViewById(R.id.vv_logo);
		shadowOf(logo).getOnCompletionListener().onCompletion(null);
		idle();

		ShadowActivity.IntentForResult started = shadowOf(launcher).getNextStartedActivityForResult();
		gameIntent = started.intent;
		Class<? extends Activity> gameClass =
				Class.forName(gameIntent.getComponent().getClassName()).asSubclass(Activity.class);
		gameController = Robolectric.buildActivity(gameClass, gameIntent).setup();
		game = gameController.get();
		idle();
		screen(game, "game");
		return game;
	}

	/**
	 * Gives the player this token once the start-up has stored the device's local one, which it
	 * does on a thread of its own and would otherwise write over the given one.
	 */
	public static Preferences setToken(String token) throws Exception {
		final Preferences prefs = new Preferences(RuntimeEnvironment.getApplication());
		waitFor(() -> prefs.getYoinkToken() != null);
		prefs.setYoinkToken(token);
		return prefs;
	}

	/**
	 * Runs what is due on the main looper.
	 */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper until the condition holds (background threads and the server answer
	 * meanwhile); false after ten seconds.
	 */
	public static boolean waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			idle();
			if (condition.call()) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	/**
	 * Prints the screen reached and writes a PNG of its window.
	 */
	public void screen(Activity activity, String name) throws IOException {
		System.out.println("screen: " + name + " (" + activity.getClass().getName() + ")");
		if (mScreenDir == null) {
			return;
		}
		View root = activity.getWindow().getDecorView();
		if (root.getWidth() == 0 || root.getHeight() == 0) {
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		mScreenDir.mkdirs();
		File file = new File(mScreenDir, String.format("%02d-%s.png", ++mScreenCount, name));
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		System.out.println("  screenshot: " + file.getPath());
	}
}
