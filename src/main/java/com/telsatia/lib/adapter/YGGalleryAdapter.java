/*
 * Shows the items of a list in a gallery-style view, one view per item inflated from a single
 * layout resource. The adapter keeps the list it was given and reads from it for the count and the
 * items, so later changes to that list show up in those results. It also keeps a current position
 * that callers set and read themselves. getView only inflates or reuses the view and binds no item
 * data to it.
 */
package com.telsatia.lib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public class YGGalleryAdapter extends BaseAdapter
{
	/**
	 * Selection index kept apart from the list and never checked against getCount(), so it can
	 * point past the end.
	 */
	private int						mCurrentPosition	= 0;
	private ArrayList< ? >			mItems				= null;
	private LayoutInflater			mInflater			= null;
	protected int					mLayout				= 0;
	
	/**
	 * The context is used only to get the inflater; the list is stored as given and not copied.
	 */
	public YGGalleryAdapter(Context mcontext, ArrayList< ? > items, int layout)
	{
		this.mItems = items;
		this.mLayout = layout;
		this.mInflater = (LayoutInflater)mcontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public int getCurrentPosition()
	{
		return mCurrentPosition;
	}
	
	/**
	 * Goes through getItem, so ArrayList.get throws IndexOutOfBoundsException when the position is
	 * outside 0..size-1; for example, the default position 0 fails on an empty list.
	 */
	public Object getCurrentItem()
	{
		return getItem(getCurrentPosition());
	}
	
	public void setCurrentPosition(int position)
	{
		mCurrentPosition = position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A recycled view is returned unchanged, and a new one is inflated from mLayout with no
		// parent, so every row is a bare copy of the layout.
		if (convertView == null)
		{
			convertView = mInflater.inflate(mLayout, null);
		}
		
		return convertView;
	}
	
	@Override
	public int getCount()
	{
		return mItems.size();
	}
	
	@Override
	public Object getItem(int position)
	{
		return mItems.get(position);
	}
	
	@Override
	public long getItemId(int position)
	{
		// The id is the position itself, so ids are only stable while the list order stays the
		// same.
		return position;
	}
	
	public ArrayList< ? > getData()
	{
		return this.mItems;
	}
	
	public LayoutInflater getInflater()
	{
		return mInflater;
	}
}
