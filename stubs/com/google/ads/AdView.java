// Stand-in for the legacy Google AdMob SDK: AdView (a banner view that serves no ad).
package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * A banner of the given size for an ad unit. The ad service is not here: every loadAd() ends, on the main
 * looper, with onFailedToReceiveAd(NO_FILL).
 */
public class AdView extends View implements Ad {

	private final AdSize mAdSize;
	private AdListener mAdListener = null;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private final Runnable mNoFill = new Runnable() {
		public void run() {
			AdListener listener = mAdListener;
			if (listener != null) {
				listener.onFailedToReceiveAd(AdView.this, AdRequest.ErrorCode.NO_FILL);
			}
		}
	};

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		mAdSize = adSize;
	}

	public void setAdListener(AdListener listener) {
		mAdListener = listener;
	}

	public void loadAd(AdRequest request) {
		mHandler.removeCallbacks(mNoFill);
		mHandler.post(mNoFill);
	}

	/**
	 * Drops a load still pending.
	 */
	public void stopLoading() {
		mHandler.removeCallbacks(mNoFill);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int)(mAdSize.getWidth() * density), widthMeasureSpec),
				resolveSize((int)(mAdSize.getHeight() * density), heightMeasureSpec));
	}
}
