package com.telsatia.lib.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view about the vertical axis through (centerX, centerY), from fromDegrees to toDegrees,
 * in perspective. While it turns, the view is also pushed depthZ away from the viewer: the push
 * grows over the run when reverse is set and shrinks back to nothing otherwise, so a flip made of
 * a reverse half and a forward half goes away and comes back.
 */
public class Rotate3dAnimation extends Animation
{
	private final float		mFromDegrees;
	private final float		mToDegrees;
	private final float		mCenterX;
	private final float		mCenterY;
	private final float		mDepthZ;
	private final boolean	mReverse;
	private Camera			mCamera		= null;
	
	public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, float depthZ, boolean reverse)
	{
		mFromDegrees = fromDegrees;
		mToDegrees = toDegrees;
		mCenterX = centerX;
		mCenterY = centerY;
		mDepthZ = depthZ;
		mReverse = reverse;
	}
	
	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight)
	{
		super.initialize(width, height, parentWidth, parentHeight);
		mCamera = new Camera();
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t)
	{
		float degrees = mFromDegrees + (mToDegrees - mFromDegrees) * interpolatedTime;
		float depth = mReverse ? mDepthZ * interpolatedTime : mDepthZ * (1.0f - interpolatedTime);
		
		Matrix matrix = t.getMatrix();
		mCamera.save();
		mCamera.translate(0.0f, 0.0f, depth);
		mCamera.rotateY(degrees);
		mCamera.getMatrix(matrix);
		mCamera.restore();
		
		// The camera turns about the view's origin; moving the centre there first and back after
		// turns the view about its centre instead.
		matrix.preTranslate(-mCenterX, -mCenterY);
		matrix.postTranslate(mCenterX, mCenterY);
	}
}
