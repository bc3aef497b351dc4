package com.telsatia.lib.animation;

import android.view.animation.Interpolator;

/**
 * Speeds up to the end position, springs back a little and settles there: the first 70 % of the
 * time accelerates from 0 to 1, the rest bounces back to 0.92 and returns to 1.
 */
public class FeedBounceInterpolator implements Interpolator
{
	private static final float	HIT_TIME		= 0.7f;
	private static final float	BOUNCE_HEIGHT	= 0.08f;
	
	public FeedBounceInterpolator()
	{
	}
	
	@Override
	public float getInterpolation(float input)
	{
		if (input < HIT_TIME)
		{
			float x = input / HIT_TIME;
			return x * x;
		}
		
		// x runs from -1 to 1 over the bounce, so the bounce is at its highest halfway through.
		float half = (1.0f - HIT_TIME) / 2.0f;
		float x = (input - HIT_TIME - half) / half;
		return 1.0f - BOUNCE_HEIGHT * (1.0f - x * x);
	}
}
