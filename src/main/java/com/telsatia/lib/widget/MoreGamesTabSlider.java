/*
 * Gallery that holds back item-selected callbacks while a finger is on it and delivers only the
 * latest one when the touch ends or is cancelled. During a touch, fireOnItemSelected records the
 * selection in a PendingCallback. On up or cancel, onTouchEvent clears the touch flag and replays
 * that callback. Because the flag is then false, the replay reaches the parent class and drops the
 * pending entry.
 */
package com.telsatia.lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

public class MoreGamesTabSlider extends YGGallery
{
	private PendingCallback mPendingCallback = null;
	private boolean mIsTouching = false;
	
	public MoreGamesTabSlider(Context context)
	{
		this(context, null);
	}
	
	public MoreGamesTabSlider(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public MoreGamesTabSlider(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		setCallbackDuringFling(false);
	}
	
	@Override
    protected void fireOnItemSelected(AdapterView<?> parent, View view, int position, long id)
	{		
		if (!mIsTouching)
		{
			mPendingCallback = null;
			super.fireOnItemSelected(parent, view, position, id);
		}
		else
		{
			// Scrolling across tabs 1, 2 and 3 in one drag updates the same pending entry, so only
			// tab 3 is reported.
			if (mPendingCallback == null)
				mPendingCallback = new PendingCallback(parent, view, position, id);
			else
				mPendingCallback.update(parent, view, position, id);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch (event.getAction())
        {
			case MotionEvent.ACTION_DOWN:
				mIsTouching = true;
				break;
				
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mIsTouching = false;
				
				if (mPendingCallback != null)
					mPendingCallback.run();
				
				break;
				
			case MotionEvent.ACTION_MOVE:
				mIsTouching = true;
				break;
        }
		
		// The event is always passed on, so scrolling behaves as in the parent gallery.
		return super.onTouchEvent(event);
	}
	
	class PendingCallback
	{
		private AdapterView<?> mParent = null;
		private View mView = null;
		private int mPosition = -1;
		private long mId = -1;
		
		public PendingCallback(AdapterView<?> parent, View view, int position, long id)
		{
			mParent = parent;
			mView = view;
			mPosition = position;
			mId = id;
		}
		
		public void update(AdapterView<?> parent, View view, int position, long id)
		{
			mParent = parent;
			mView = view;
			mPosition = position;
			mId = id;
		}
		
		public void run()
		{
			MoreGamesTabSlider.this.fireOnItemSelected(mParent, mView, mPosition, mId);
		}
	}
}
