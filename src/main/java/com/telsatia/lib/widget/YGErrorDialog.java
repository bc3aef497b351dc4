package com.telsatia.lib.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.telsatia.lib.R;

/**
 * Popup that shows a picture: a background (iv_bg) with an optional message image (iv_message)
 * over it. The close button or a touch anywhere on it dismisses it; Back cancels it unless it was
 * made not cancelable.
 */
public class YGErrorDialog extends YGDialog
{
	public YGErrorDialog(Context context)
	{
		super(context, R.layout.error_popup);
		
		findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});
	}
	
	public void setBackgroundImage(int drawableId)
	{
		((ImageView)findViewById(R.id.iv_bg)).setImageResource(drawableId);
	}
	
	public void setMessageImage(int drawableId)
	{
		((ImageView)findViewById(R.id.iv_message)).setImageResource(drawableId);
	}
	
	/**
	 * Gets the touches no view of the popup took, so a tap on the picture closes it even when the
	 * close button is hidden.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_UP)
		{
			dismiss();
			return true;
		}
		
		return super.onTouchEvent(event);
	}
}
