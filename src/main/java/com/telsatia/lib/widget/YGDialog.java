package com.telsatia.lib.widget;

import android.app.Dialog;
import android.content.Context;

import com.telsatia.lib.R;

/**
 * Dialog in the platform's popup style that shows one layout, set by the constructor, so its
 * views can be looked up at once. init() is a hook for subclasses that the constructor does not
 * call: a subclass sets its own fields first and then calls it.
 */
public class YGDialog extends Dialog
{
	public YGDialog(Context context, int layoutId)
	{
		super(context, R.style.PopupDialog);
		
		setContentView(layoutId);
	}
	
	protected void init()
	{
	}
}
