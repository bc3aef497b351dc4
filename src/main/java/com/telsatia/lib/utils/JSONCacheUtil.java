package com.telsatia.lib.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * File cache of JSON responses in the app's cache directory. Each entry lives in one file named
 * after the MD5 of its URL.
 */
public class JSONCacheUtil {
	private File mCacheDir = null;

	public JSONCacheUtil(Context context) {
		mCacheDir = context.getCacheDir();
	}

	public String getHashedName(String url) {
		String hash = null;
		try {
			// Returns null if MD5 is unavailable, which would then break the File lookups that use
			// the name.
			MessageDigest md = MessageDigest.getInstance("MD5");
			// Uses the platform default charset, so the same URL must be hashed on the same
			// platform to match its entry.
			byte[] data = url.getBytes();

			md.update(data, 0, data.length);
			BigInteger i = new BigInteger(1, md.digest());
			// Zero-padded to 32 uppercase hex digits, so a digest with a leading zero byte still
			// gives a 32-character name.
			hash = String.format("%1$032X", i);

		} catch(NoSuchAlgorithmException nsae) {
			nsae.printStackTrace();
		}

		return hash;
	}

	public void cacheJSON(String url, JSONObject obj) {
		String sobj = obj.toString();

		/* Step 1: This step will read in a string that represents the
		 * 		   URL of the endpoint. The Url works as a unique
		 * 		   identifier of the cache entry. Hash it with MD5.
		 */
		String hashedName = getHashedName(url);
		File cacheFile = new File(mCacheDir, hashedName);

		/* Step 2: View the file. If it doesn't exist, create it first. Then
		 * 		   write the JSONObject to a file.
		 */
		FileOutputStream fos = null;
		try {
			if(!cacheFile.exists()) {
				cacheFile.createNewFile();
			}

			// FileOutputStream truncates, so a previous entry for the same URL is fully replaced.
			fos = new FileOutputStream(cacheFile);
			fos.write(sobj.getBytes());
			fos.flush();
		} catch(FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		} catch(IOException ioe) {
			ioe.printStackTrace();
		} finally {
			// Closed also when the write fails, so the stream is released.
			try {
				if(fos != null) {
					fos.close();
				}
			} catch(IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}

	public void cacheJSON(String url, JSONArray ary) {
		String sary = ary.toString();

		/* Step 1: This step will read in a string that represents the
		 * 		   URL of the endpoint. The Url works as a unique
		 * 		   identifier of the cache entry. Hash it with MD5.
		 */
		String hashedName = getHashedName(url);
		File cacheFile = new File(mCacheDir, hashedName);

		/* Step 2: View the file. If it doesn't exist, create it first. Then
		 * 		   write the JSONArray to a file.
		 */
		FileOutputStream fos = null;
		try {
			if(!cacheFile.exists()) {
				cacheFile.createNewFile();
			}

			fos = new FileOutputStream(cacheFile);
			fos.write((sary).getBytes());
			fos.flush();
		} catch(FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		} catch(IOException ioe) {
			ioe.printStackTrace();
		} finally {
			// Closed also when the write fails, so the stream is released.
			try {
				if(fos != null) {
					fos.close();
				}
			} catch(IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}

	/**
	 * Returns null for a missing, empty or unparseable file. The file's modification time is kept
	 * as the entry's age.
	 */
	public JSONCacheObject fetchJSON(String url) {
		StringBuilder jstr = new StringBuilder();
		JSONCacheObject object = null;

		/* Step 1: This step will read in a string that represents the
		 * 		   URL of the endpoint. The Url works as a unique
		 * 		   identifier of the cache entry. Hash it with MD5.
		 */
		long lastModified = 0L;
		try {
			String hashedName = getHashedName(url);
			File cacheFile = new File(mCacheDir, hashedName);
			lastModified = cacheFile.lastModified();

			/* Step 2: Read the contents of the cache file.
			*/
			BufferedReader input = new BufferedReader(new FileReader(cacheFile));
			String line = null;

			while((line = input.readLine()) != null) {
				// Lines are joined without separators. toString() output from the cacheJSON
				// methods holds no raw newlines, so nothing is lost.
				jstr.append(line);
			}

			input.close();
		} catch(FileNotFoundException fnfe) {
			return object;
		} catch(IOException ioe) {
			return object;
		}

		if(jstr.length() == 0) {
			object = null;
		} else {
			try {
				// An object is tried first; only text that does not parse as an object is retried
				// as an array.
				JSONObject obj = new JSONObject(jstr.toString());

				object = this.new JSONCacheObject(obj, lastModified);
			} catch(JSONException je) {
				// Data wasn't an object; attempt an array.
				try {
					JSONArray ary = new JSONArray(jstr.toString());

					object = this.new JSONCacheObject(ary, lastModified);
				} catch(JSONException je2) {
					/* Situation happens if the data saved on disk was not
					 * either a JSONObject or a JSONArray.
					 */
					object = null;
				}
			}
		}

		return object;
	}

	public class JSONCacheObject {
		private Object mData = null;
		private long mTime = 0L;
		private boolean mExpired = false;

		public JSONCacheObject(Object data, long time) {
			mData = data;
			mTime = time;

			// Entries older than five minutes are expired.
			if(time < (System.currentTimeMillis() - 300000L)) {
				mExpired = true;
			}
		}

		public Object getData() {
			return mData;
		}

		public long getLastModified() {
			return mTime;
		}

		public boolean isExpired() {
			return mExpired;
		}
	}
}
