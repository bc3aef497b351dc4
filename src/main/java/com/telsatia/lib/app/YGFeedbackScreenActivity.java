/*
 * Shows the feedback contents named "nuf_registered", or an alert that closes the activity when
 * those contents are unavailable. Contents whose path contains "://" load directly; any other path
 * is resolved under the app's data directory and loads only if that file exists. On start,
 * OPEN_USER_FLOW is raised and a start entry is logged. A pause caused by finishing raises
 * CLOSE_USER_FLOW, logs the end and posts the logs.
 */
package com.telsatia.lib.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;

import com.telsatia.lib.R;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.manager.YGPlatformEventManager;
import com.telsatia.lib.widget.ContentsStatusEvent;
import com.telsatia.lib.widget.YGPlatformEvent;

import java.io.File;

/**
 * Activity that shows the feedback screen contents.
 * If the contents are not available locally, an alert is shown instead.
 */
public class YGFeedbackScreenActivity extends YGLocalWebActivity{

	
	public static final String CONTENTS_NAME = "nuf_registered";
	/**
	 * Prefix for the log tags "feedback.start" and "feedback.end"; it is protected and non-final,
	 * so a subclass may replace it.
	 */
	protected String LOG_TAG_PREFIX = "feedback";

	//============================================================================================================
	// lifecycle methods
	//============================================================================================================
	 public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       init();
	 } 

   protected void onStart(){
       super.onStart();

		YGApplication app = (YGApplication)getApplication();
		YGPlatformEventManager mgr = app.getPFEventManager();
		if(mgr != null){
			mgr.raisePlatformEvent(this, YGPlatformEvent.PF_EVENT_OPEN_USER_FLOW, null); 
		}
		YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".start", mContentsName, System.currentTimeMillis());
   }
   
   protected void onPause(){
		 // Only a pause caused by finishing closes the flow, so moving to the background leaves it
		 // open.
		 if(this.isFinishing() == true){
				YGApplication app = (YGApplication)getApplication();
				YGPlatformEventManager mgr = app.getPFEventManager();
				if(mgr != null){
					mgr.raisePlatformEvent(this, YGPlatformEvent.PF_EVENT_CLOSE_USER_FLOW, null); 
				}

		    YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".end", mContentsName, System.currentTimeMillis());
				YGLogManager.getInstance().postLogs(); 
		  }
	   super.onPause();
	 }
   /**
    * Initializes the activity and loads the feedback contents when they are available.
    */
   protected void init(){
		super.init();
		mUseLoadingSplash = true;
		String name = CONTENTS_NAME;
		// A path containing "://" loads without any file check; otherwise it becomes dataDir + "/"
		// + path and must exist as a file.
		String path = getContentPath(name);
		if(path.contains("://") == true){
			loadContents(name);
		}
		else {
			path = getApplicationInfo().dataDir + "/" + path;
			File fileCheck = new File(path);
			if(fileCheck.exists() == true){
				loadContents(name);
			}
			else {
				showAlertNotAvailableNow();
			}
		}
   }
	
	/**
	 * Finishes only this activity, without ending the process.
	 */
	protected void onContentsFinished(ContentsStatusEvent ev){
		this.finish();
	}
	
	public void onContentStatusChanged(ContentsStatusEvent ev){
		super.onContentStatusChanged(ev);
		
		int eventType = ev.getType();
		Message msg = new Message();
		msg.what = eventType;
	}
	
	private void showAlertNotAvailableNow(){
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(getText(R.string.nuf_not_available_title));
		dlg.setMessage(getText(R.string.nuf_not_available_text));
		
		dlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Closing the alert also finishes the activity, since there is nothing to show.
				finish();
			}
		});
		dlg.create();
		dlg.show();
	}
}
