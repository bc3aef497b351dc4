// Stand-in for the Adobe AIR runtime host activity (AppEntry), which loads the game and its native extension.
package air.com.adobe.appentry;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * Hosts the game. The runtime itself is not here: on create it loads the native extension named
 * by this activity's meta-data "air.extension.initializer", initializes it and creates its
 * context, which getExtensionContext() hands to the game's side (a test or the start command
 * calls the context's functions the way the game would). With no such meta-data it runs with no
 * extension.
 */
public class AppEntry extends Activity {

	private static final String META_EXTENSION_INITIALIZER = "air.extension.initializer";

	private FREExtension mExtension = null;
	private FREContext mExtensionContext = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The runtime draws the game's stage; here a plain placeholder stands for it.
		TextView stage = new TextView(this);
		stage.setText(getApplicationInfo().loadLabel(getPackageManager()) + "\n(game stage of the AIR runtime)");
		stage.setGravity(Gravity.CENTER);
		stage.setTextColor(Color.WHITE);
		stage.setBackgroundColor(Color.rgb(0x20, 0x50, 0x80));
		setContentView(stage);

		String initializer = null;
		try {
			ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(),
					PackageManager.GET_META_DATA);
			if (info.metaData != null) {
				initializer = info.metaData.getString(META_EXTENSION_INITIALIZER);
			}
		} catch (PackageManager.NameNotFoundException e) {}
		if (initializer == null) {
			return;
		}

		try {
			mExtension = (FREExtension)Class.forName(initializer).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot load extension " + initializer, e);
		}
		mExtension.initialize();
		mExtensionContext = mExtension.createContext("");
		mExtensionContext.setActivity(this);
	}

	@Override
	protected void onDestroy() {
		if (mExtensionContext != null) {
			mExtensionContext.dispose();
			mExtensionContext = null;
		}
		if (mExtension != null) {
			mExtension.dispose();
			mExtension = null;
		}
		super.onDestroy();
	}

	/**
	 * The game's side: the extension's context, or null when no extension is named.
	 */
	public FREContext getExtensionContext() {
		return mExtensionContext;
	}
}
