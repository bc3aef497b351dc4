/*
 * Image button that finishes a given Activity when tapped. It starts disabled with no click
 * listener, and activate and deactivate switch between those two states.
 */
package com.telsatia.lib.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MoreGamesCloseButton extends YGImageButton
{
	// VARIABLES
	private Context mContext = null;
	
	// CONSTRUCTOR
	public MoreGamesCloseButton(Context context) 
	{
		this(context, null);
	}

	public MoreGamesCloseButton(Context context, AttributeSet attrs) 
	{
		this(context, attrs, 0);
	}

	public MoreGamesCloseButton(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		
		mContext = context;
		
		init();
	}
	
	// PRIVATE METHODS
	private void init()
	{
		deactivate();
	}
	
	// PUBLIC METHODS	
	public void activate(final Activity activity)
	{
		// instanceof is false for null, so a null activity is rejected here.
		if (!(activity instanceof Activity))
			throw new IllegalArgumentException("The parameter 'activity' must contain a valid Activity reference!");
		
		setEnabled(true);
		setOnClickListener(new OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				activity.finish();				
			}
		});
	}
	
	/**
	 * Every constructor ends here, so the button stays inert until activate is called.
	 */
	public void deactivate()
	{
		setOnClickListener(null);
		setEnabled(false);
	}
}
