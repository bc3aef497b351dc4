package com.telsatia.lib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Adapter over a list of any items whose rows are inflated from one layout. The ViewBinder fills
 * each row: it gets the row's root view and the item. The list is kept, not copied.
 */
public class ContactArrayAdapter extends BaseAdapter
{
	public interface ViewBinder
	{
		/**
		 * @return true when the binder filled the row
		 */
		public boolean setViewValue(View view, Object data);
	}
	
	private List< ? >			mItems		= null;
	private LayoutInflater		mInflater	= null;
	private int					mLayout		= 0;
	private ViewBinder			mViewBinder	= null;
	
	public ContactArrayAdapter(Context context, List< ? > items, int layout)
	{
		mItems = items;
		mLayout = layout;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void setViewBinder(ViewBinder viewBinder)
	{
		mViewBinder = viewBinder;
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
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = mInflater.inflate(mLayout, parent, false);
		}
		
		if (mViewBinder != null)
		{
			mViewBinder.setViewValue(convertView, getItem(position));
		}
		
		return convertView;
	}
}
