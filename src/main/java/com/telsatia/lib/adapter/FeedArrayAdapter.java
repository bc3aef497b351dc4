package com.telsatia.lib.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telsatia.lib.R;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.model.Feed;
import com.telsatia.lib.widget.AsyncImageView;

import java.util.ArrayList;

/**
 * Adapter of the feed list. It keeps the caller's list, so a change made to that list shows after
 * notifyDataSetChanged. A row shows the message (tv_feed_message), the photo (iv_photo) and how
 * long ago the feed came (tv_feed_time).
 */
public class FeedArrayAdapter extends YGGalleryAdapter
{
	private Context				mContext	= null;
	
	public FeedArrayAdapter(Context context, ArrayList<Feed> feeds, int layout)
	{
		super(context, feeds, layout);
		mContext = context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		AsyncImageView ivPhoto;
		
		if (convertView == null)
		{
			convertView = getInflater().inflate(mLayout, parent, false);
			ivPhoto = (AsyncImageView)convertView.findViewById(R.id.iv_photo);
		}
		else
		{
			// A reused row drops the previous feed's photo before this one loads.
			ivPhoto = (AsyncImageView)convertView.findViewById(R.id.iv_photo);
			ivPhoto.setImageDrawable(null);
		}
		
		Feed feed = (Feed)getItem(position);
		
		((TextView)convertView.findViewById(R.id.tv_feed_message)).setText(feed.getMessage());
		((TextView)convertView.findViewById(R.id.tv_feed_time)).setText(feed.getAgo(mContext.getResources()));
		ivPhoto.fetch(feed.getPhotoUrl(), (YGApplication)mContext.getApplicationContext());
		
		return convertView;
	}
}
