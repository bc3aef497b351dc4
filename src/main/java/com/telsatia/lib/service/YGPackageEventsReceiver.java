/*
 * Receives package broadcasts, stores the application object taken from the receiving context, and
 * tells package-added from package-removed intents apart by their action string.
 */
package com.telsatia.lib.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telsatia.lib.app.YGApplication;

public class YGPackageEventsReceiver extends BroadcastReceiver {
	private YGApplication mApplication = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		// The cast needs the app's Application class to be YGApplication; any other class makes it
		// throw ClassCastException.
		mApplication = (YGApplication)context.getApplicationContext();

		// Any other action matches neither check.
		if(Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
		} else if(Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
		}
	}
}
