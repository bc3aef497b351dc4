/*
 * One shared Paint draws the content description over the normal image in two passes, a black
 * stroke and then a fill on top of it. The text size is recomputed on every draw from the scaled
 * density and the current width.
 */
package com.telsatia.lib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Image button that writes its content description over its image, outlined so it reads on any
 * colour, shrunk to the button's width and greyed while the button is disabled.
 */
public class YGImageButton extends ImageButton
{
	/**
	 * The stroke width is set once in the constructor. Size, style and colour are reset on each
	 * onDraw, so no state carries over from one draw to the next.
	 */
	private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	public YGImageButton(Context context, AttributeSet attrs)
	{
		this(context, attrs, android.R.attr.imageButtonStyle);
	}
	
	public YGImageButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		mLabelPaint.setTextAlign(Paint.Align.CENTER);
		// This is a 3dp stroke, e.g. 9px at density 3.
		mLabelPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		CharSequence description = getContentDescription();
		if (TextUtils.isEmpty(description))
			return;
		
		String label = description.toString();
		float size = 14 * getResources().getDisplayMetrics().scaledDensity;
		mLabelPaint.setTextSize(size);
		// Four stroke widths of margin are kept. E.g. width 300px with a 9px stroke leaves room
		// 264, and a 330px label then shrinks by 264/330 to 0.8 of its size.
		float room = getWidth() - 4 * mLabelPaint.getStrokeWidth();
		float width = mLabelPaint.measureText(label);
		if (width > room)
			mLabelPaint.setTextSize(size * room / width);
		
		float x = getWidth() / 2f;
		// ascent is negative, so this puts the middle of the text's height at the view's vertical
		// centre.
		float y = (getHeight() - mLabelPaint.ascent() - mLabelPaint.descent()) / 2f;
		mLabelPaint.setStyle(Paint.Style.STROKE);
		mLabelPaint.setColor(Color.BLACK);
		canvas.drawText(label, x, y, mLabelPaint);
		mLabelPaint.setStyle(Paint.Style.FILL);
		mLabelPaint.setColor(isEnabled() ? Color.WHITE : Color.LTGRAY);
		canvas.drawText(label, x, y, mLabelPaint);
	}
}
