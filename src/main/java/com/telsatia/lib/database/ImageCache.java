package com.telsatia.lib.database;

import android.content.Context;

import com.telsatia.lib.utils.JSONCacheUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Disk cache of image bytes keyed by URL. Each item is one file, named after the MD5 of its key,
 * in a folder of the app's cache directory. The items together stay under the size given: adding
 * one removes the least recently used items until it fits.
 */
public class ImageCache {

	private File mCacheDir;
	private int mMaxBytes;
	private long mTotalBytes = 0;

	/**
	 * File name to size, in access order, so the first entry is the least recently used one.
	 */
	private LinkedHashMap<String, Long> mEntries = new LinkedHashMap<String, Long>(16, 0.75f, true);

	private JSONCacheUtil mHasher;

	/**
	 * @param context The context whose cache directory holds the items.
	 * @param name The name of the cache's folder.
	 * @param maxBytes The most bytes the items may take together.
	 */
	public ImageCache(Context context, String name, int maxBytes) {
		mCacheDir = new File(context.getCacheDir(), name);
		mMaxBytes = maxBytes;
		mHasher = new JSONCacheUtil(context);
	}

	/**
	 * Creates the folder if needed and takes in the items left by an earlier run, the oldest
	 * written first in the order of use.
	 */
	public synchronized void open() {
		mCacheDir.mkdirs();
		mEntries.clear();
		mTotalBytes = 0;

		File[] files = mCacheDir.listFiles();
		if (files == null)
			return;

		Arrays.sort(files, new Comparator<File>() {
			public int compare(File lhs, File rhs) {
				return Long.compare(lhs.lastModified(), rhs.lastModified());
			}
		});
		for (File file : files) {
			mEntries.put(file.getName(), file.length());
			mTotalBytes += file.length();
		}
		trimTo(mMaxBytes);
	}

	public synchronized boolean hasKey(String key) {
		return mEntries.containsKey(mHasher.getHashedName(key));
	}

	/**
	 * Stores the data under the key.
	 * 
	 * @param data The image bytes.
	 * @param key The URL of the image.
	 * @param overwrite Whether data already held for the key is replaced; if not, it is kept.
	 */
	public synchronized void addItem(byte[] data, String key, boolean overwrite) {
		if (data == null || key == null || data.length > mMaxBytes)
			return;

		String fileName = mHasher.getHashedName(key);
		Long oldSize = mEntries.get(fileName);
		if (oldSize != null) {
			if (!overwrite)
				return;
			mEntries.remove(fileName);
			mTotalBytes -= oldSize;
		}

		trimTo(mMaxBytes - data.length);

		File file = new File(mCacheDir, fileName);
		try {
			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(data);
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			file.delete();
			return;
		}
		mEntries.put(fileName, (long)data.length);
		mTotalBytes += data.length;
	}

	/**
	 * Returns the bytes held for the key, or null when there are none.
	 */
	public synchronized byte[] getItemForKey(String key) {
		String fileName = mHasher.getHashedName(key);
		Long size = mEntries.get(fileName);
		if (size == null)
			return null;

		File file = new File(mCacheDir, fileName);
		byte[] data = new byte[size.intValue()];
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			try {
				in.readFully(data);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// The file is gone or damaged: forget the item.
			mEntries.remove(fileName);
			mTotalBytes -= size;
			file.delete();
			return null;
		}
		return data;
	}

	/**
	 * Removes the least recently used items until the rest take at most the given bytes.
	 */
	private void trimTo(long maxBytes) {
		Iterator<Map.Entry<String, Long>> iter = mEntries.entrySet().iterator();
		while (mTotalBytes > maxBytes && iter.hasNext()) {
			Map.Entry<String, Long> entry = iter.next();
			new File(mCacheDir, entry.getKey()).delete();
			mTotalBytes -= entry.getValue();
			iter.remove();
		}
	}
}
