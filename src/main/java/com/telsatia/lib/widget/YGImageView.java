/*
 * Sizes an ImageView so that, for the fit-center, fit-start and fit-end scale types, one dimension
 * follows the other by the drawable's aspect ratio. The constructors that take XML attributes read
 * scaleType, layout_width and layout_height once and store a mode in customScaleType. onMeasure
 * then either defers to ImageView or computes the dependent side from the drawable's intrinsic
 * size. A width that fills its parent with a wrapped height gives a horizontal fill, and the
 * reverse gives a vertical fill. Every other combination keeps the normal measuring.
 */
package com.telsatia.lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class YGImageView extends ImageView{
	public static final int CUSTOM_SCALE_DEFAULT = 0;
	public static final int CUSTOM_SCALE_FILL_HORIZONTAL = 1;
	public static final int CUSTOM_SCALE_FILL_VERTICAL = 2;
	
	/**
	 * Set once during construction and read on every measure pass. It holds one of the three
	 * CUSTOM_SCALE constants.
	 */
	private int customScaleType = CUSTOM_SCALE_DEFAULT;

	public YGImageView(Context context)
	{
		super(context);
	}
	
	public YGImageView (Context context, AttributeSet attrs) {
		super(context, attrs);
		setCustomScaleType(attrs);
	}

	public YGImageView (Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setCustomScaleType(attrs);
	}
	
	/**
	 * Compares raw attribute strings, not parsed values. An enum attribute such as scaleType comes
	 * back as its numeric value in text form, so the ordinals are turned into strings for the
	 * comparison.
	 */
	private void setCustomScaleType(AttributeSet attrs)
	{
		String scaleType = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "scaleType");
		String scaleTypeFitCenter = "" + ImageView.ScaleType.FIT_CENTER.ordinal();
		String scaleTypeFitStart = "" + ImageView.ScaleType.FIT_START.ordinal();
		String scaleTypeFitEnd = "" + ImageView.ScaleType.FIT_END.ordinal();

		// Any other scale type, or a missing one, leaves customScaleType at the default.
		if((scaleType != null) && (scaleType.equals(scaleTypeFitCenter) || scaleType.equals(scaleTypeFitStart) || scaleType.equals(scaleTypeFitEnd)))
		{
			boolean layoutWidthFillParent = false;//true if fill parent, else false
			boolean layoutWidthWrapContent = false;//true if wrap content, else false
			boolean layoutHeightFillParent = false;//true if fill parent, else false
			boolean layoutHeightWrapContent = false;//true if wrap content, else false
			
			String layoutWidth = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "layout_width");
			if(layoutWidth != null)
			{
				String fillParent = "-1";
				String wrapContent = "-2";
				if(layoutWidth.equals(fillParent))
				{
					layoutWidthFillParent = true;
				}
				else if(layoutWidth.equals(wrapContent))
				{
					layoutWidthWrapContent = true;
				}
				
			}
			
			String layoutHeight = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "layout_height");
			if(layoutHeight != null)
			{
				String fillParent = "-1";
				String wrapContent = "-2";
				if(layoutHeight.equals(fillParent))
				{
					layoutHeightFillParent = true;
				}
				else if(layoutHeight.equals(wrapContent))
				{
					layoutHeightWrapContent = true;
				}
				
			}
			// When both dimensions match the parent, both wrap their content, or either is a fixed
			// size or missing, no branch is taken and the default stays.
			if(layoutWidthFillParent && layoutHeightWrapContent)
			{
				customScaleType = CUSTOM_SCALE_FILL_HORIZONTAL;
			}
			else if(layoutHeightFillParent && layoutWidthWrapContent)
			{
				customScaleType = CUSTOM_SCALE_FILL_VERTICAL;
			}
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Views built with the one-argument constructor never leave the default. Without a drawable
		// of positive intrinsic size, such as before one is set, the normal measuring is used too.
		if(customScaleType == CUSTOM_SCALE_DEFAULT || getDrawable() == null || getDrawable().getIntrinsicWidth() <= 0 || getDrawable().getIntrinsicHeight() <= 0)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else
		{
			// Only the sizes are used; the spec modes are ignored. In the horizontal case the
			// height that was offered is discarded and replaced by the computed one.
			int measureWidth = MeasureSpec.getSize(widthMeasureSpec);
			int measureHeight = MeasureSpec.getSize(heightMeasureSpec);
			
			if(customScaleType == CUSTOM_SCALE_FILL_HORIZONTAL)
			{
				// Example: width 480 and a 200x100 drawable give height 240.
				measureHeight = measureWidth * getDrawable().getIntrinsicHeight() / getDrawable().getIntrinsicWidth(); 
				
			}
			else if(customScaleType == CUSTOM_SCALE_FILL_VERTICAL)
			{
				// Example: height 300 and a 200x100 drawable give width 600. The integer division
				// truncates any fraction.
				measureWidth = measureHeight * getDrawable().getIntrinsicWidth() / getDrawable().getIntrinsicHeight();
			}
			// Stores the measured size directly, without calling ImageView's measuring, so the
			// result is exactly this width and height.
			setMeasuredDimension(measureWidth, measureHeight);
		}
	}
}
