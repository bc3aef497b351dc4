/*
 * A two-level image cache keyed by URL: decoded Bitmaps in a concurrent map in memory, backed by
 * the application's ImageCache holding the raw bytes on disk. setCacheImage with bytes decodes on
 * a new thread and fills both levels. getCacheImage looks in memory first, then on disk, and
 * copies a disk hit into memory. clearCache empties only the memory level.
 */
package com.telsatia.lib.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.database.ImageCache;

import java.util.concurrent.ConcurrentHashMap;

public class BitmapCacheUtil {
	private static final String TAG = "BitmapCacheUtil";
	private static final boolean DEBUG = false;

	public interface ImageFetchCallback {
		public void onImageFetchSuccess(Object data);
		public void onImageFetchError(Object data);
	}

	/**
	 * Concurrent because worker threads started by setCacheImage(String, byte[]) write to it while
	 * callers read from it.
	 */
	private ConcurrentHashMap<String, Bitmap> mBitmapCache = new ConcurrentHashMap<String, Bitmap>();
	private ImageCache mImageCache = null;
	private YGApplication mApp = null;

	private void debug(String msg) {
		if(DEBUG) {
			Log.d(TAG, msg);
		}
	}

	/**
	 * Throws IllegalArgumentException for a null activity; the activity's Application must be
	 * YGApplication or the cast fails.
	 */
	public BitmapCacheUtil(Activity activity) {
		// Make sure the activity context was provided.
		if(activity == null) {
			debug("Activity is null!");
			throw new IllegalArgumentException("You must provide an activity context!");
		}

		// Setup the variables associated with the Activity
		// and Application.
		mApp = (YGApplication)activity.getApplication();
		mImageCache = mApp.getImageCache();

		debug("Constructor complete.");
	}

	public void setCacheImage(String url, Bitmap bitmap) {
		// ConcurrentHashMap rejects null keys and values, so a null url or bitmap makes this put
		// throw NullPointerException.
		mBitmapCache.put(url, bitmap);

		debug("Memory Cache: Adding ("+ url +", "+ bitmap +")");
	}

	/**
	 * Returns at once, and each call starts its own thread. A getCacheImage call made right
	 * afterwards can miss the image until decoding finishes. Null or empty data is ignored without
	 * notice.
	 */
	public void setCacheImage(final String url, final byte[] bitmapData) {
		if(bitmapData == null || bitmapData.length == 0) {
			debug("Error: Invalid args:");
			debug("Error: bitmapData: "+ bitmapData);

			return;
		}

		Thread workerThread = new Thread(new Runnable() {
			public void run() {
				try {
					debug("Decoding Bitmap Data ("+ bitmapData.length +" bytes)");

					long time = System.currentTimeMillis();
					Bitmap bm = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length);
					time = System.currentTimeMillis() - time;

					debug("Decoding Bitmap completed in "+ time +" miliseconds.");

					// Bytes that make no picture, such as a truncated download, are kept nowhere.
					if(bm == null) {
						return;
					}

					setCacheImage(url, bm);

					// A URL already on disk is not written again, but the memory entry is still
					// replaced with the new decode.
					if(!mImageCache.hasKey(url)) {
						mImageCache.addItem(bitmapData, url, false);

						debug("Disk Cache: Adding ("+ url +", "+ bitmapData.length +" bytes)");
					}
				} catch(OutOfMemoryError oome) {
					oome.printStackTrace();
				}
			}
		});

		workerThread.start();

		debug("workerThread: started");
	}

	/**
	 * Disk hits are decoded on the caller's thread. Returns null when neither level has the URL.
	 */
	public Bitmap getCacheImage(final String url) {
		debug("Memory Cache: Attempting to fetch image data for '"+ url +"'");

		Bitmap b = mBitmapCache.get(url);

		if(b != null) {
			debug("Memory Cache: Image data for '"+ url +"' was in memory.");
		} else {
			debug("Memory Cache: Image data for '"+ url +"' was NOT in memory.");

			debug("Disk Cache: Attempting to fetch image data for '"+ url +"'");

			byte[] byteImage = mImageCache.getItemForKey(url);
			if(byteImage != null && byteImage.length > 0) {
				Bitmap bitmap = null;

				debug("Disk Cache: Image data for '"+ url +"' was on disk.");

				debug("Decoding Bitmap data ("+ byteImage.length +" bytes)");

				long time = System.currentTimeMillis();
				bitmap = BitmapFactory.decodeByteArray(byteImage, 0, byteImage.length);
				time = System.currentTimeMillis() - time;

				debug("Decoding Bitmap completed in "+ time +" miliseconds.");

				// Promoting the disk hit lets the next call skip both the disk read and the
				// decode.
				setCacheImage(url, bitmap);

				b = bitmap;
			} else {
				debug("Disk Cache: Image data for '"+ url +"' was NOT on disk.");

				b = null;
			}
		}

		return b;
	}

	/**
	 * Disk entries stay, so a later getCacheImage reloads and decodes them from disk.
	 */
	public void clearCache() {
		mBitmapCache.clear();

		debug("Cache cleared");
	}
}
