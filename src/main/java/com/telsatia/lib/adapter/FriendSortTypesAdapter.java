package com.telsatia.lib.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.telsatia.lib.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Pulldown of the friends manager's sort orders. An item is a map whose "id" (Integer) is the
 * child id and whose "image_id" (Integer) is the drawable that names the order.
 */
public class FriendSortTypesAdapter extends YGPulldownAdapter
{
	public FriendSortTypesAdapter(Context context, ArrayList<HashMap<String, Object>> items)
	{
		super(context, items, R.layout.fm_sort_type_group, R.layout.fm_sort_type_child);
	}
	
	/**
	 * Shows the selected order's image in iv_sort_type.
	 */
	@Override
	protected void bindGroup(View view, HashMap<String, Object> item)
	{
		((ImageView)view.findViewById(R.id.iv_sort_type)).setImageResource((Integer)item.get("image_id"));
	}
	
	/**
	 * Shows an order's image in iv_sort_type; iv_selected marks the selected order.
	 */
	@Override
	protected void bindChild(View view, HashMap<String, Object> item, boolean selected)
	{
		((ImageView)view.findViewById(R.id.iv_sort_type)).setImageResource((Integer)item.get("image_id"));
		view.findViewById(R.id.iv_selected).setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
	}
}
