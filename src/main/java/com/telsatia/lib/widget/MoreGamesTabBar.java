/*
 * Tab strip of cross-sell categories: a MoreGamesTabSlider with left and right arrow buttons that
 * step its selection. init looks up the child views lazily on the first call to
 * setOnItemSelectedListener or setTabs, so either call must come after the layout's children
 * exist. The mInitialized flag keeps the arrow listeners from being attached twice.
 */
package com.telsatia.lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telsatia.lib.R;
import com.telsatia.lib.adapter.YGGalleryAdapter;
import com.telsatia.lib.model.CrossSellCategory;

import java.util.ArrayList;

public class MoreGamesTabBar extends RelativeLayout
{
	private Context mContext = null;
	private ImageButton mLeftArrowBtn = null;
	private ImageButton mRightArrowBtn = null;
	private MoreGamesTabSlider mTabGallery = null;
	private ArrayList<CrossSellCategory> mTabs = null;
	private YGGalleryAdapter mAdapter = null;
	private boolean mInitialized = false;
	
	public MoreGamesTabBar(Context context)
	{
		this(context, null);
	}

	public MoreGamesTabBar(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public MoreGamesTabBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		mContext = context;
	}
	
	public void setOnItemSelectedListener(YGGallery.OnItemSelectedListener listener)
	{
		init();
		
		mTabGallery.setOnItemSelectedListener(listener);
	}
	
	private void init()
	{
		if (!mInitialized)
		{
			mLeftArrowBtn = (ImageButton)findViewById(R.id.btn_left);
			mRightArrowBtn = (ImageButton)findViewById(R.id.btn_right);
			mTabGallery = (MoreGamesTabSlider)findViewById(R.id.gal_tabs);
			mTabGallery.setCallbackDuringFling(false);
			
			mLeftArrowBtn.setOnClickListener(new OnClickListener()
			{	
				@Override
				public void onClick(View v)
				{
					// The left arrow wraps: with 4 tabs, position 0 goes to 3, and any other
					// position moves down by one.
					int cnt = mTabGallery.getCount();
					int pos = mTabGallery.getCurrentPosition();
					
					if (pos > 0)
						--pos;
					else
						pos = cnt - 1;
					
					mTabGallery.setSelection(pos);
				}
			});
			
			mRightArrowBtn.setOnClickListener(new OnClickListener()
			{	
				@Override
				public void onClick(View v)
				{
					// The right arrow wraps the other way: with 4 tabs, position 3 goes to 0.
					int cnt = mTabGallery.getCount();
					int pos = mTabGallery.getCurrentPosition();
					
					if (pos < cnt - 1)
						++pos;
					else
						pos = 0;
					
					mTabGallery.setSelection(pos);
				}
			});
			
			mInitialized = true;
		}
	}
	
	/**
	 * Replaces the adapter on each call; the list is kept by reference and returned by getTabs.
	 * Recycled tab views are reused and only their caption text is rebound.
	 */
	public void setTabs(ArrayList<CrossSellCategory> tabs)
	{
		init();
		
		mTabs = tabs;
		
		mAdapter = new YGGalleryAdapter(mContext, tabs, 0)
		{
			@Override
        	public View getView(int position, View convertView, ViewGroup parent)
        	{
				if (convertView == null)
					convertView = getInflater().inflate(R.layout.more_games_tab, null);
				
				TextView tv = (TextView)convertView.findViewById(R.id.tv_tab_caption);
				CrossSellCategory cat = (CrossSellCategory)getItem(position);
				tv.setText(cat.getCaption());
				
        		return convertView;
        	}
		};
		
		mTabGallery.setAdapter(mAdapter);
	}
	
	public ArrayList<CrossSellCategory> getTabs()
	{
		return mTabs;
	}
}
