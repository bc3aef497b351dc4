package com.telsatia.lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView for web contents that follows its activity's life cycle: the activity calls
 * onPauseView() when it pauses and onResumeView() when it resumes.
 */
public class YGWebView extends WebView
{
	public YGWebView(Context context)
	{
		super(context);
	}
	
	public YGWebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public void onResumeView()
	{
		onResume();
	}
	
	/**
	 * Stops the page's animations, plug-ins and other work while the activity is in the
	 * background.
	 */
	public void onPauseView()
	{
		onPause();
	}
}
