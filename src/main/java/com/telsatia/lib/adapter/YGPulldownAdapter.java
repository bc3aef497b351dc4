package com.telsatia.lib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.telsatia.lib.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Pulldown menu for an ExpandableListView: a single group, the header, shows the selected item
 * and its children are all the items. An item is a map whose "id" (Integer) is the child id and
 * whose "text" (Integer) is the string resource shown. The adapter inflates the header once and
 * always returns that view, so a caller that gets it from getGroupView changes the header on
 * screen.
 */
public class YGPulldownAdapter extends BaseExpandableListAdapter
{
	private ArrayList<HashMap<String, Object>>		mItems			= null;
	private LayoutInflater							mInflater		= null;
	private int										mGroupLayout	= 0;
	private int										mChildLayout	= 0;
	private int										mSelected		= 0;
	private View									mGroupView		= null;
	
	public YGPulldownAdapter(Context context, ArrayList<HashMap<String, Object>> items)
	{
		this(context, items, R.layout.yg_pulldown_group, R.layout.yg_pulldown_child);
	}
	
	protected YGPulldownAdapter(Context context, ArrayList<HashMap<String, Object>> items, int groupLayout, int childLayout)
	{
		mItems = items;
		mGroupLayout = groupLayout;
		mChildLayout = childLayout;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Selects the item at position: the header shows it and its row is marked.
	 */
	public void setSelectedType(int position)
	{
		mSelected = position;
		notifyDataSetChanged();
	}
	
	@Override
	public int getGroupCount()
	{
		return 1;
	}
	
	@Override
	public int getChildrenCount(int groupPosition)
	{
		return mItems.size();
	}
	
	@Override
	public Object getGroup(int groupPosition)
	{
		return (mSelected < mItems.size()) ? mItems.get(mSelected) : null;
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		return mItems.get(childPosition);
	}
	
	@Override
	public long getGroupId(int groupPosition)
	{
		return 0;
	}
	
	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		return ((Integer)mItems.get(childPosition).get("id")).longValue();
	}
	
	@Override
	public boolean hasStableIds()
	{
		return false;
	}
	
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return true;
	}
	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		if (mGroupView == null)
		{
			mGroupView = mInflater.inflate(mGroupLayout, parent, false);
		}
		
		if (mSelected < mItems.size())
		{
			bindGroup(mGroupView, mItems.get(mSelected));
		}
		
		return mGroupView;
	}
	
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = mInflater.inflate(mChildLayout, parent, false);
		}
		
		bindChild(convertView, mItems.get(childPosition), (childPosition == mSelected));
		
		return convertView;
	}
	
	/**
	 * Shows the selected item in the header: its text in tv_item.
	 */
	protected void bindGroup(View view, HashMap<String, Object> item)
	{
		((TextView)view.findViewById(R.id.tv_item)).setText((Integer)item.get("text"));
	}
	
	/**
	 * Shows an item's text in tv_item; iv_item marks the selected item.
	 */
	protected void bindChild(View view, HashMap<String, Object> item, boolean selected)
	{
		((TextView)view.findViewById(R.id.tv_item)).setText((Integer)item.get("text"));
		view.findViewById(R.id.iv_item).setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
	}
}
