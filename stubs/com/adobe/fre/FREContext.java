// Stand-in for the Adobe AIR native extension API (FlashRuntimeExtensions): FREContext.
package com.adobe.fre;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An extension context. The extension gives its functions by name; the host sets the activity
 * it runs in. Status events go to the game's side, which reads them with getStatusEvents().
 */
public abstract class FREContext {

	private static final String TAG = "FREContext";

	private Activity mActivity = null;
	private final List<String[]> mStatusEvents = new CopyOnWriteArrayList<String[]>();

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();

	public Activity getActivity() {
		return mActivity;
	}

	/**
	 * The host's part: the activity this context runs in.
	 */
	public void setActivity(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Hands an event to the game's side. Safe from any thread.
	 */
	public void dispatchStatusEventAsync(String code, String level) {
		mStatusEvents.add(new String[] { code, level });
		Log.i(TAG, "status event: code=" + code + " level=" + level);
	}

	/**
	 * The game's side: every (code, level) dispatched so far, oldest first.
	 */
	public List<String[]> getStatusEvents() {
		return new ArrayList<String[]>(mStatusEvents);
	}
}
