// Stand-in for the legacy Google AdMob SDK: AdSize.
package com.google.ads;

/**
 * The size of an ad in density-independent pixels.
 */
public class AdSize {

	public static final AdSize BANNER = new AdSize(320, 50);

	private final int mWidth;
	private final int mHeight;

	private AdSize(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	int getWidth() {
		return mWidth;
	}

	int getHeight() {
		return mHeight;
	}
}
