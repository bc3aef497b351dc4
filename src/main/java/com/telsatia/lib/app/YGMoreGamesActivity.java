/*
 * Shows a full-screen cross-sell screen with a tab bar of categories, a grid of app icons for the
 * chosen tab, and a panel holding the chosen app's marketing image and HTML description. init
 * reads the category list from a JSON cache while it is fresh, and otherwise submits a web
 * request. That request's success (receivedResponse) or failure (receivedError) feeds
 * onCategoriesReceived, which refills mCategories and rebuilds the tabs. Choosing a tab runs
 * updateTabContent, which builds the grid and selects the first app through updateAppDescription.
 * Icons missing from the bitmap cache are downloaded by requests tracked per URL in
 * mRequestObjects, and the grid is redrawn once none are left; descriptions come from an AsyncTask
 * and are kept in mTextCache.
 */
package com.telsatia.lib.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telsatia.lib.R;
import com.telsatia.lib.adapter.ContactArrayAdapter;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.model.AppProfile;
import com.telsatia.lib.model.CrossSellCategory;
import com.telsatia.lib.utils.BitmapCacheUtil;
import com.telsatia.lib.utils.JSONCacheUtil;
import com.telsatia.lib.widget.AsyncImageView;
import com.telsatia.lib.widget.MoreGamesCloseButton;
import com.telsatia.lib.widget.MoreGamesGridViewItem;
import com.telsatia.lib.widget.MoreGamesTabBar;
import com.telsatia.lib.widget.SingleCheckGridView;
import com.telsatia.lib.widget.YGErrorDialog;
import com.telsatia.lib.widget.YGGallery;
import com.telsatia.lib.ws.model.ActionObject;
import com.telsatia.lib.ws.request.WSRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class YGMoreGamesActivity extends Activity implements WSRequest.IWSRequestCallback {
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog; showConnectionErrorDialog
	 * picks between them.
	 */
	private static final int DLG_SRVR_ERROR = 0;
	private static final int DLG_NTWK_ERROR = 1;

	private MoreGamesCloseButton mCloseButton = null;
	private ImageView mNomLogoBtn = null;
	private ActionObject mActionObject = null;
	private MoreGamesTabBar mTabBar = null;
	private String mSelectedCategoryId = null;
	private SingleCheckGridView mAppIconGridView = null;
	private String mSelectedAppName = null;
	private AsyncImageView mivAppTitle = null;
	private ImageButton mbtnGotoMarket = null;
	private TextView mtvAppDescription = null;
	private LinearLayout mProgress = null;
	private LinearLayout mProgressDesc = null;
	private WSRequest mCategoryRequest = null;
	private FetchDescriptionTask mDescriptionTask = null;
	private JSONCacheUtil mJSONCacheUtil = null;
	/**
	 * Description HTML keyed by description URL; written only by
	 * FetchDescriptionTask.onPostExecute and read by updateAppDescription.
	 */
	private HashMap<String, String> mTextCache = new HashMap<String, String>();
	private BitmapCacheUtil mBitmapCache = null;
	/**
	 * Index i holds the category shown by tab i, which is what updateTabContent relies on;
	 * onCategoriesReceived refills it in place.
	 */
	ArrayList<CrossSellCategory> mCategories = new ArrayList<CrossSellCategory>();
	/**
	 * Icon downloads in flight, keyed by icon URL. While a key is present, fetchImage submits
	 * nothing new for that URL. The response handlers remove entries by the request's URI string,
	 * so that string must equal the key.
	 */
	private HashMap<String, ImageRequest> mRequestObjects = new HashMap<String, ImageRequest>();
	private Handler mHandler = new Handler();
	/**
	 * Set by onDestroy; the icon response and error handlers then return without touching the
	 * cleared maps.
	 */
	private boolean mIsFinishing = false;
	/**
	 * True when the last icon success left downloads pending and so skipped the grid refresh;
	 * receivedError checks it before refreshing.
	 */
	private boolean mPendingOnDataReceivedCallback = false;
	
	private static final String LOG_TAG_PREFIX = "moregames.v2";
	
    /**
     * Returns a drawable only on a bitmap-cache hit. On a miss it returns null and starts at most
     * one download per URL; binding the same icon again before the reply just returns null again.
     * The bytes are cached by CacheOnlyCallback, and the grid refresh in onImageReceived rebinds
     * the view so the next call hits the cache.
     */
    private Drawable fetchImage(String url) {
		Drawable drawable = null;
		if (!mRequestObjects.containsKey(url)) {
			Bitmap bitmap = mBitmapCache.getCacheImage(url);
			if (bitmap != null) {
				drawable = new BitmapDrawable(bitmap);
			} else {
				WSRequest request = ((YGApplication) getApplication()).getRequestFactory()
						.createRequestGetImage(this, url);
				// With no request, no entry is stored, so the next bind of this icon tries again.
				if (request != null) {
					CacheOnlyCallback callback = new CacheOnlyCallback(url);
					request.submit();
					mRequestObjects.put(url, new ImageRequest(request, callback));
				}
			}
		}
		return drawable;
	}

	@Override
	public void onDestroy() {
		// Set before anything is torn down, so image callbacks that still arrive skip the maps
		// cleared below.
		mIsFinishing = true;
		if (mCategoryRequest != null) {
			mCategoryRequest.cancel();
			mCategoryRequest = null;
		}
		if (mDescriptionTask != null) {
			mDescriptionTask.cancel(true);
			mDescriptionTask = null;
		}
		// The icon downloads still pending and the posted read of the cached categories go too.
		for (ImageRequest iRequest : mRequestObjects.values()) {
			iRequest.mRequest.cancel();
		}
		mRequestObjects.clear();
		// Also drops the delayed cache read posted by init if it has not run yet.
		mHandler.removeCallbacksAndMessages(null);
		mTextCache.clear();
		mTextCache = null;
		mCategories.clear();
		mCategories = null;

		mBitmapCache.clearCache();
		mBitmapCache = null;

		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.more_games);
		// Created before init, because init reads the category cache straight away.
		mJSONCacheUtil = new JSONCacheUtil(this);
		init();
	}

	private void showLoading() {
		mProgress.setVisibility(View.VISIBLE);
		mbtnGotoMarket.setEnabled(false);
	}

	private void hideLoading() {
		mProgress.setVisibility(View.INVISIBLE);
		mbtnGotoMarket.setEnabled(true);
	}
	
	/**
	 * Set when the category request fails and nothing is cached; dismissing either error dialog
	 * then closes the screen.
	 */
	private boolean flagFinish = false;
	private void init() {
		
		YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".start", "", System.currentTimeMillis());
		
		mtvAppDescription = (TextView) findViewById(R.id.tv_description);
		mProgressDesc = (LinearLayout) findViewById(R.id.grp_progress_desc);
		mProgress = (LinearLayout) findViewById(R.id.grp_progress);

		mBitmapCache = new BitmapCacheUtil(this);

		mNomLogoBtn = (ImageView) findViewById(R.id.iv_nom_logo);
		mNomLogoBtn.setColorFilter(getResources().getColor(R.color.mgames_nom_btn));

		mivAppTitle = (AsyncImageView) findViewById(R.id.iv_main_image);
		mivAppTitle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				gotoMarket();
			}
		});
		
		mbtnGotoMarket = (ImageButton) findViewById(R.id.btn_getit);
		mbtnGotoMarket.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mSelectedAppName != null) {
					YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".getit.click." + mSelectedAppName, "", System.currentTimeMillis());
				}
				gotoMarket();
			}
		});

		mCloseButton = (MoreGamesCloseButton) findViewById(R.id.btn_close);
		mCloseButton.activate(this);
		mCloseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".close.click", "", System.currentTimeMillis());
				finish();
			}
		});

		mAppIconGridView = (SingleCheckGridView) findViewById(R.id.gv_app_icons);
		mAppIconGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				updateAppDescription(position);
				YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".app.click." + mSelectedAppName + "." + mSelectedCategoryId, "", System.currentTimeMillis());
			}
		});

		mTabBar = (MoreGamesTabBar) findViewById(R.id.grp_tabs);
		mTabBar.setOnItemSelectedListener(new YGGallery.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id, int origin) {
				if (view != null) {
					view.setSelected(true);
					updateTabContent(position);
					if (mSelectedCategoryId != null) {
						YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".categorytab.click." + mSelectedCategoryId, "", System.currentTimeMillis());
					}
				}
			}
		});

		// Disables the Get-it button until hideLoading, which runs after a tab is filled or an
		// icon response arrives.
		showLoading();
		mCategoryRequest = ((YGApplication) getApplication()).getRequestFactory()
				.createRequestGetAppListsByAppListsName(this, "more_games");

		// The request URI string is the cache key; receivedResponse stores under the same key.
		JSONCacheUtil.JSONCacheObject obj = mJSONCacheUtil.fetchJSON(mCategoryRequest.getURI().toString());
		if (obj == null) {
			mCategoryRequest.submit();
			// Builds the tabs from the current list, which is empty until the response arrives.
			updateTabBar();
		} else if (obj.isExpired()){
			mCategoryRequest.submit();
			updateTabBar();
		} else {
			// On a fresh cache the JSON is read again inside the runnable 100 ms later; if it is
			// gone by then, no tabs are built and no request is submitted.
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					JSONCacheUtil.JSONCacheObject obj = mJSONCacheUtil
							.fetchJSON(mCategoryRequest.getURI().toString());
					if (obj != null) {
						onCategoriesReceived((JSONArray) obj.getData());
					}
				}
			}, 100);
		}
	}

	private void updateTabBar() {
		mTabBar.setTabs(mCategories);
	}

	/**
	 * position indexes mCategories. The method builds a grid adapter over that category's apps and
	 * then shows the first app.
	 */
	private void updateTabContent(int position) {
		showLoading();
		
		CrossSellCategory cat = mCategories.get(position);
		mSelectedCategoryId = cat.getTypeId();
		ArrayList<AppProfile> appList = cat.getAppProfileArray();
		ContactArrayAdapter cad = new ContactArrayAdapter(YGMoreGamesActivity.this, appList,
				R.layout.more_games_gv_item);

		cad.setViewBinder(new ContactArrayAdapter.ViewBinder() {

			@Override
			public boolean setViewValue(View view, Object data) {

				AppProfile pro = (AppProfile) data;
				// Null means the icon is not cached yet, so the loading drawable stands in until
				// the refresh.
				Drawable d = fetchImage(pro.getAppIconUrl());
				if (d == null) {
					d = getResources().getDrawable(R.drawable.mg_icon_loading);
				}

				MoreGamesGridViewItem gvii = (MoreGamesGridViewItem) view;
				AsyncImageView  i = (AsyncImageView ) gvii.findViewById(R.id.iv_image);
				i.setScaleType(ImageView.ScaleType.FIT_CENTER);
				i.setImageDrawable(d);

				TextView t = (TextView) gvii.findViewById(R.id.tv_caption);
				t.setText(pro.getTitle());

				return true;
			}
		});
		mAppIconGridView.setAdapter(cad);
		// Any exception while reading this item is caught in updateAppDescription, which blanks
		// the panel.
		updateAppDescription(0);
		hideLoading();
	}

	private void updateAppDescription(int position) {

		AppProfile pro;
		// A cancelled AsyncTask does not run onPostExecute, so a slower fetch for an earlier app
		// cannot overwrite the panel; its spinner is hidden here.
		if (mDescriptionTask != null) {
			mDescriptionTask.cancel(true);
			hideDescriptionSpinner();
		}
		try {
			// Any failure here clears the image, the text and mActionObject, so the title image
			// and the Get-it button do nothing afterwards.
			pro = (AppProfile) mAppIconGridView.getAdapter().getItem(position);
			mActionObject = pro.getActionObject();
		} catch (Exception e) {
			mivAppTitle.setImageDrawable(null);
			mtvAppDescription.setText("");
			mActionObject = null;
			return;
		}

		String url = pro.getMarketplaceImageUrl();
		mivAppTitle.setImageResource(R.drawable.mg_gallery_item_loading);
    	mivAppTitle.fetch(url, (YGApplication) getApplication());
		
		// Used only in log tags: a null name becomes empty and others are lowercased.
		mSelectedAppName = pro.getName();
		if (mSelectedAppName == null) {
			mSelectedAppName = "";
		} else {
			mSelectedAppName = mSelectedAppName.toLowerCase();
		}
		
		String descUrl = pro.getDescriptionTextUrl();
		// A cache hit sets the text at once. A miss starts a new task whose onPreExecute blanks
		// the text and shows the spinner.
		String description = mTextCache.get(descUrl);
		if (description == null) {
			mDescriptionTask = new FetchDescriptionTask();
			mDescriptionTask.execute(descUrl);
		} else {
			mtvAppDescription.setText(Html.fromHtml(description));
		}
	}

	/**
	 * Shared by the title image and the Get-it button; does nothing while no app is selected.
	 */
	private void gotoMarket() {
		if (mActionObject != null) {
			YGApplication app = (YGApplication) getApplication();
			app.doAction(this, mActionObject);
		}
	}

	/**
	 * A null array keeps the current list and tabs. Entries that fail to parse are skipped, so a
	 * 3-entry array with a bad second entry yields 2 tabs.
	 */
	private void onCategoriesReceived(JSONArray jarray) {
		if (jarray != null) {
			mCategories.clear();
			int len = jarray.length();
			for (int i = 0; i < len; i++) {
				try {
					mCategories.add(new CrossSellCategory(this, jarray.getJSONObject(i)));
				} catch (JSONException e) { /* skip */
				}
			}

			updateTabBar();
		}
	}
	
	@Override
	public void receivedResponse(WSRequest request) {
		if (request == mCategoryRequest) {
			JSONArray jarray = (JSONArray) request.getResult();
			// The raw array is cached before parsing, so a later launch within the expiry window
			// skips the network.
			mJSONCacheUtil.cacheJSON(request.getURI().toString(), jarray);
			onCategoriesReceived(jarray);
			// Cleared so a later onDestroy has no finished request to cancel.
			mCategoryRequest = null;
		} else {
			URI uri = request.getURI();
			if (uri == null) {
				return;
			}

			String url = uri.toString();
			if (!mIsFinishing) {
				ImageRequest iRequest = mRequestObjects.remove(url);
				BitmapCacheUtil.ImageFetchCallback callback = iRequest.mCallback;
				Object result = request.getResult();

				if (callback != null) {
					callback.onImageFetchSuccess(result);
				}

				iRequest.mRequest = null;
				// The grid is redrawn only when this was the last pending download.
				onImageReceived();
				hideLoading();
			}
		}
	}

	private void onImageReceived() {
		if (mRequestObjects.size() < 1) {//모든 리퀘스트가 처리되면
			((BaseAdapter) mAppIconGridView.getAdapter()).notifyDataSetChanged();
		}
		// A refresh held back for requests still pending is owed when the last of them fails.
		mPendingOnDataReceivedCallback = mRequestObjects.size() > 0;
	}
	
	@Override
	public void receivedError(WSRequest request) {
		if (request == mCategoryRequest) {
			// Any cached copy is used as a fallback here, even one that init treated as expired.
			JSONCacheUtil.JSONCacheObject obj = mJSONCacheUtil.fetchJSON(request.getURI().toString());
			if (obj != null) {
				onCategoriesReceived((JSONArray) obj.getData());
			} else {
				flagFinish = true;
			}
		} else {
			URI uri = request.getURI();
			if (uri == null) {
				return;
			}

			String url = uri.toString();
			if (mIsFinishing) {
				return;
			}
			
			ImageRequest iRequest = mRequestObjects.remove(url);
			BitmapCacheUtil.ImageFetchCallback callback = iRequest.mCallback;
			Object result = request.getResult();

			if (callback != null) {
				callback.onImageFetchError(result);
			}

			iRequest.mRequest = null;
			// Refreshes only if an earlier success held back the refresh while this request was
			// still pending.
			if (mPendingOnDataReceivedCallback) {
				onImageReceived();
			}
			hideLoading();
		}
		
		// Reached by every error that did not return early above, whether for categories or for an
		// icon.
		int errorCode = request.getResultStatusCode();
		showConnectionErrorDialog(errorCode);
		
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DLG_SRVR_ERROR: {
			dialog =  new YGErrorDialog(this);
			dialog.setCancelable(false);
			final int msgId = R.drawable.error_msg_server;
			((YGErrorDialog)dialog).setMessageImage(msgId);

			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (flagFinish) {
						finish();
					}
				}
			});
			break;
		}
		case DLG_NTWK_ERROR: {
			dialog = new YGErrorDialog(this);
			dialog.setCancelable(false);
			final int msgId = R.drawable.error_msg_connection;
			((YGErrorDialog)dialog).setMessageImage(msgId);

			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (flagFinish) {
						finish();
					}
				}
			});
			break;
		}
		}
		return dialog;
	}
	
	
	/**
	 * 네트워크 문제 일경우, 네트워크 에러 다이얼로그를 서버 에러일 경우, 서버 에러 다이얼로그를 띄운다. <br>
	 * 따라서, 호출하기 전 반드시 request.getResultStatusCode()를 이용해서 에러 코드를 확인해야 한다.<br>
	 * 
	 * @param errorCode
	 *            request.getResultStatusCode()를 호출하여 확인한 값.
	 */
	private void showConnectionErrorDialog(int errorCode) {
		// Only STATUS_NETWORK_ERROR gets the network dialog; any other code gets the server one.
		if (errorCode == WSRequest.STATUS_NETWORK_ERROR) {
			showDialog(DLG_NTWK_ERROR);
		} else {
			showDialog(DLG_SRVR_ERROR);
		}
	}

	private void showDescriptionSpinner() {
		mProgressDesc.setVisibility(View.VISIBLE);
	}
	
	private void hideDescriptionSpinner() {
		mProgressDesc.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Downloads a description as text on a background thread. mUrl keeps the URL so onPostExecute
	 * can cache the text under it.
	 */
	class FetchDescriptionTask extends AsyncTask<String, Void, String> {

		private String mUrl = null;

		@Override
		protected void onPreExecute() {
			showDescriptionSpinner();
			if (mtvAppDescription != null) {
				mtvAppDescription.setText("");
			}
		}

		@Override
		protected String doInBackground(String... argv) {
			// With no argument the task returns null, and nothing is shown or cached.
			String s = null;
			int argc = argv.length;

			if (argc > 0) {
				String stringUrl = argv[0];
				mUrl = stringUrl;

				try {
					URL url = new URL(stringUrl);
					URLConnection conn;
					conn = url.openConnection();

					// Starts empty, so an empty body returns "" and is cached. A failure returns
					// null, nothing is cached, and selecting the app again retries.
					s = "";
					try (BufferedReader in = new BufferedReader(new InputStreamReader(
							conn.getInputStream()))) {
						String inputLine = "";
						while ((inputLine = in.readLine()) != null) {
							// Lines are joined with no separator between them.
							s += inputLine;
						}
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
					s = null;
				} catch (IOException e) {
					e.printStackTrace();
					s = null;
				}
			}
			return s;
		}

		@Override
		protected void onPostExecute(String description) {
			// Runs on the UI thread and not after onDestroy's cancel, so the cache is kept here.
			if (description != null && mtvAppDescription != null) {
				mTextCache.put(mUrl, description);
				mtvAppDescription.setText(Html.fromHtml(description));
			}
			hideDescriptionSpinner();
		}
	}

	/**
	 * Writes downloaded icon bytes to the bitmap cache and touches no view; the grid picks them up
	 * on its next refresh. Errors are ignored.
	 */
	private class CacheOnlyCallback implements BitmapCacheUtil.ImageFetchCallback {

		private String mUrl = null;

		public CacheOnlyCallback(String url) {
			mUrl = url;
		}

		@Override
		public void onImageFetchSuccess(Object result) {
			byte[] bmData = (byte[]) result;
			mBitmapCache.setCacheImage(mUrl, bmData);
		}

		@Override
		public void onImageFetchError(Object result) {
		}
	}

	/**
	 * Pairs a download with its callback so the response handlers can find the callback by URL;
	 * mRequest stays set so onDestroy can cancel it.
	 */
	private class ImageRequest {

		public WSRequest mRequest;
		public BitmapCacheUtil.ImageFetchCallback mCallback;

		public ImageRequest(WSRequest request, BitmapCacheUtil.ImageFetchCallback callback) {
			mRequest = request;
			mCallback = callback;
		}
	}
}
