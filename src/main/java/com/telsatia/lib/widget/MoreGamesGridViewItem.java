package com.telsatia.lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * Item of the more-games app grid (icon over caption). It is Checkable, so the grid's single
 * check reaches it, and it adds state_checked to its drawable state for its background.
 */
public class MoreGamesGridViewItem extends LinearLayout implements Checkable
{
	private static final int[]	CHECKED_STATE_SET	= { android.R.attr.state_checked };
	
	private boolean				mChecked			= false;
	
	public MoreGamesGridViewItem(Context context)
	{
		super(context);
	}
	
	public MoreGamesGridViewItem(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	@Override
	public boolean isChecked()
	{
		return mChecked;
	}
	
	@Override
	public void setChecked(boolean checked)
	{
		if (mChecked != checked)
		{
			mChecked = checked;
			refreshDrawableState();
		}
	}
	
	@Override
	public void toggle()
	{
		setChecked(!mChecked);
	}
	
	@Override
	protected int[] onCreateDrawableState(int extraSpace)
	{
		int[] state = super.onCreateDrawableState(extraSpace + 1);
		
		if (mChecked)
			mergeDrawableStates(state, CHECKED_STATE_SET);
		
		return state;
	}
}
