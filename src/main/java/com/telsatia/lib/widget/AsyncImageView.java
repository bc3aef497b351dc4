package com.telsatia.lib.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.database.ImageCache;
import com.telsatia.lib.ws.request.WSRequest;
import com.telsatia.lib.ws.request.WSRequestFactory;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * ImageView that loads its picture from a URL in the background: from the application's disk
 * ImageCache when it holds the URL, otherwise from the server, whose bytes then go into the
 * cache. Decoding runs off the UI thread and the picture is set on it. Until a load ends the
 * view keeps what it shows, and a failed load leaves it so. Only the last fetch counts: a load
 * overtaken by a later fetch is dropped.
 */
public class AsyncImageView extends ImageView implements WSRequest.IWSRequestCallback
{
	/**
	 * Hears of the end of every fetch on the UI thread, failures and a null URL included.
	 */
	public interface PostLoadCallback
	{
		public void completedLoadImage(AsyncImageView view, boolean succeeded);
	}
	
	private Handler				mHandler			= new Handler(Looper.getMainLooper());
	private PostLoadCallback	mPostLoadCallback	= null;
	private String				mUrl				= null;
	private WSRequest			mRequest			= null;
	private ImageCache			mImageCache			= null;
	private boolean				mNinePatch			= false;
	private byte[]				mNinePatchChunk		= null;
	
	public AsyncImageView(Context context)
	{
		super(context);
	}
	
	public AsyncImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public AsyncImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	public void registerPostFetchCallback(PostLoadCallback callback)
	{
		mPostLoadCallback = callback;
	}
	
	/**
	 * With enable set and a valid nine-patch chunk, fetched pictures are drawn as a NinePatch
	 * stretched by that chunk (e.g. one read from a bundled .9.png of the same size).
	 */
	public void enable9Patch(boolean enable, byte[] ninePatchChunk)
	{
		mNinePatch = enable;
		mNinePatchChunk = ninePatchChunk;
	}
	
	public void fetch(final String url, YGApplication app)
	{
		if (mRequest != null)
		{
			mRequest.cancel();
			mRequest = null;
		}
		
		mUrl = url;
		
		if (TextUtils.isEmpty(url))
		{
			showImage(url, null);
			return;
		}
		
		mImageCache = app.getImageCache();
		final WSRequestFactory factory = app.getRequestFactory();
		
		new Thread(new Runnable()
		{
			public void run()
			{
				byte[] data = mImageCache.getItemForKey(url);
				
				if ((data != null) && (data.length > 0))
				{
					showImage(url, decode(data));
				}
				else
				{
					// The request is made on the UI thread, whose looper gets its callback.
					mHandler.post(new Runnable()
					{
						public void run()
						{
							requestImage(url, factory);
						}
					});
				}
			}
		}).start();
	}
	
	private void requestImage(String url, WSRequestFactory factory)
	{
		if (!url.equals(mUrl))
			return;
		
		mRequest = factory.createRequestGetImage(this, url);
		
		if (mRequest != null)
			mRequest.submit();
		else
			showImage(url, null);
	}
	
	@Override
	public void receivedResponse(WSRequest request)
	{
		if (request != mRequest)
			return;
		
		mRequest = null;
		
		final String url = mUrl;
		final byte[] data = (byte[])request.getResult();
		
		new Thread(new Runnable()
		{
			public void run()
			{
				Bitmap bitmap = null;
				
				if ((data != null) && (data.length > 0))
				{
					bitmap = decode(data);
					
					// Only bytes that make a picture are kept.
					if ((bitmap != null) && !mImageCache.hasKey(url))
						mImageCache.addItem(data, url, false);
				}
				
				showImage(url, bitmap);
			}
		}).start();
	}
	
	@Override
	public void receivedError(WSRequest request)
	{
		if (request != mRequest)
			return;
		
		mRequest = null;
		showImage(mUrl, null);
	}
	
	private Bitmap decode(byte[] data)
	{
		try
		{
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		}
		catch (OutOfMemoryError oome)
		{
			return null;
		}
	}
	
	/**
	 * Sets the picture (none when the load failed) and tells the callback, on the UI thread, unless
	 * a later fetch has replaced this one meanwhile.
	 */
	private void showImage(final String url, final Bitmap bitmap)
	{
		mHandler.post(new Runnable()
		{
			public void run()
			{
				if (!TextUtils.equals(url, mUrl))
					return;
				
				if (bitmap != null)
				{
					if (mNinePatch && (mNinePatchChunk != null) && NinePatch.isNinePatchChunk(mNinePatchChunk))
						setImageDrawable(new NinePatchDrawable(getResources(), bitmap, withoutColorHints(mNinePatchChunk), new Rect(), null));
					else
						setImageBitmap(bitmap);
				}
				
				if (mPostLoadCallback != null)
					mPostLoadCallback.completedLoadImage(AsyncImageView.this, (bitmap != null));
			}
		});
	}
	
	/**
	 * A copy of the chunk whose regions carry no colour hint. The hints describe the picture the
	 * chunk was read from, and a region with one is filled with that colour instead of the
	 * fetched picture.
	 */
	private static byte[] withoutColorHints(byte[] chunk)
	{
		byte[] copy = chunk.clone();
		ByteBuffer buffer = ByteBuffer.wrap(copy).order(ByteOrder.nativeOrder());
		// A 32-byte header with the counts of x divs, y divs and colours, then the divs, then the
		// colours; 1 is NO_COLOR.
		int colors = 32 + 4 * (copy[1] + copy[2]);
		for (int i = 0; i < copy[3]; i++)
			buffer.putInt(colors + 4 * i, 1);
		return copy;
	}
}
