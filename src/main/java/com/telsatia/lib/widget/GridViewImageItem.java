package com.telsatia.lib.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.telsatia.lib.R;

/**
 * Item of the photo selection grid: a frame around the image view iv_image.
 */
public class GridViewImageItem extends RelativeLayout
{
	public GridViewImageItem(Context context)
	{
		super(context);
	}
	
	public GridViewImageItem(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	/**
	 * @return the picture iv_image shows now, or null when it has none yet
	 */
	public Drawable getImageDrawable()
	{
		return ((ImageView)findViewById(R.id.iv_image)).getDrawable();
	}
}
