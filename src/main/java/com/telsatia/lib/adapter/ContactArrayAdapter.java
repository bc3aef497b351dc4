package com.telsatia.lib.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Adapter over a list of any items whose rows are inflated from one layout. The ViewBinder fills
 * each row: it gets the row's root view and the item. The list is kept, not copied.
 */
public class ContactArrayAdapter extends YGGalleryAdapter
{
	public interface ViewBinder
	{
		/**
		 * @return true when the binder filled the row
		 */
		public boolean setViewValue(View view, Object data);
	}
	
	private ViewBinder			mViewBinder	= null;
	
	public ContactArrayAdapter(Context context, ArrayList< ? > items, int layout)
	{
		super(context, items, layout);
	}
	
	public void setViewBinder(ViewBinder viewBinder)
	{
		mViewBinder = viewBinder;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = getInflater().inflate(mLayout, parent, false);
		}
		
		if (mViewBinder != null)
		{
			mViewBinder.setViewValue(convertView, getItem(position));
		}
		
		return convertView;
	}
}
