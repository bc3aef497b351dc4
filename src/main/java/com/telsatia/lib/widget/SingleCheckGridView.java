package com.telsatia.lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * Grid in which at most one item is checked; a tap checks the tapped item. Each new adapter
 * starts with the default position checked (0 unless set otherwise), when the adapter has it.
 * Item views show the check through Checkable, or else through the activated state.
 */
public class SingleCheckGridView extends GridView
{
	private int mDefaultCheckedPosition = 0;
	
	public SingleCheckGridView(Context context)
	{
		this(context, null);
	}
	
	public SingleCheckGridView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		setChoiceMode(CHOICE_MODE_SINGLE);
	}
	
	@Override
	public void setAdapter(ListAdapter adapter)
	{
		super.setAdapter(adapter);
		
		checkDefaultPosition();
	}
	
	public void setDefaultCheckedPosition(int position)
	{
		mDefaultCheckedPosition = position;
		
		checkDefaultPosition();
	}
	
	/**
	 * @return the checked position, or -1 when nothing is checked
	 */
	public int getCheckedPosition()
	{
		return getCheckedItemPosition();
	}
	
	/**
	 * @return the adapter's item at the checked position, or null when nothing is checked
	 */
	public Object getCheckedItem()
	{
		int position = getCheckedItemPosition();
		
		if (position == INVALID_POSITION)
			return null;
		
		return getItemAtPosition(position);
	}
	
	private void checkDefaultPosition()
	{
		ListAdapter adapter = getAdapter();
		
		if ((adapter != null) && (mDefaultCheckedPosition >= 0) && (mDefaultCheckedPosition < adapter.getCount()))
			setItemChecked(mDefaultCheckedPosition, true);
	}
}
