// Stand-in for the Facebook sign-in session (the library's wrapper around the Facebook SDK).
package com.telsatia.lib.auth.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.telsatia.lib.js.YGAuthenticationListener;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The application's Facebook session. The sign-in service is not here: relogin() signs in at
 * once with a fresh access token, reported on the main looper to the listeners registered when
 * it was called.
 */
public class FBSession {

	private static FBSession sInstance = null;

	private final CopyOnWriteArrayList<YGAuthenticationListener> mListeners =
			new CopyOnWriteArrayList<YGAuthenticationListener>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private FBSession() {
	}

	public static synchronized FBSession createInstance(Context context) {
		sInstance = new FBSession();
		return sInstance;
	}

	public static synchronized FBSession getInstance() {
		return sInstance;
	}

	public void addAuthListener(YGAuthenticationListener listener) {
		mListeners.addIfAbsent(listener);
	}

	public void removeAuthListener(YGAuthenticationListener listener) {
		mListeners.remove(listener);
	}

	public void relogin(Activity activity) {
		final String token = "fb-" + UUID.randomUUID().toString();
		// A copy, since listeners remove themselves inside the callback.
		final ArrayList<YGAuthenticationListener> listeners =
				new ArrayList<YGAuthenticationListener>(mListeners);
		mHandler.post(new Runnable() {
			public void run() {
				for (YGAuthenticationListener listener : listeners) {
					listener.loginSucceeded(token);
				}
			}
		});
	}

	/**
	 * Hands on the result of a sign-in activity. relogin() starts none, so nothing waits for it.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}
}
