package com.telsatia.lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * List of the friends manager. It is a plain ListView: the manager detaches the old adapter with
 * setAdapter(null) before it builds the next tab's one.
 */
public class FriendsListView extends ListView
{
	public FriendsListView(Context context)
	{
		super(context);
	}
	
	public FriendsListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
