package com.telsatia.lib.app;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telsatia.lib.R;
import com.telsatia.lib.air.YGAIRLibraryBridge;
import com.telsatia.lib.widget.ContentsStatusEvent;
import com.telsatia.lib.widget.ContentsStatusListener;
import com.telsatia.lib.widget.YGWebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows local web contents (a package restored under the app's data folder, or a URL) in a
 * YGWebView; the WebView twin of YGAIRAppActivity. The page calls the platform through the
 * JavaScript object "ygbridge": ygbridge.processRequest('{"method":"contentsFinished"}') comes
 * back as a ContentsStatusEvent.
 */
public class YGLocalWebActivity extends Activity implements ContentsStatusListener {
	protected YGWebView mContentsView = null;
	protected String mContentsName = null;
	/** Keeps the contents hidden until their page has loaded. */
	protected boolean mUseLoadingSplash = false;
	private YGAIRLibraryBridge mAPIBridgeService = null;

	protected void init() {
		setContentView(R.layout.web_contents_screen);

		mAPIBridgeService = new YGAIRLibraryBridge(this);
		mContentsView = (YGWebView)findViewById(R.id.wv_contents);
		mContentsView.getSettings().setJavaScriptEnabled(true);
		mContentsView.getSettings().setAllowFileAccess(true);
		mContentsView.addJavascriptInterface(new Bridge(), "ygbridge");
		mContentsView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				view.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * "<root>/<start page>" of the contents, from app_data as YGBaseActivity writes it. While a
	 * newer package is on its way, the ".save" rows still describe the contents on disk.
	 */
	protected String getContentPath(String name) {
		return getContentValue(name + ".root") + "/" + getContentValue(name + ".start_page");
	}

	private String getContentValue(String tag) {
		SQLiteDatabase db = ((YGApplication)getApplication()).getReadableDatabase();
		String value = null;
		String[] tags = { tag + ".save", tag };
		for (int i = 0; i < tags.length && value == null; i++) {
			Cursor cur = db.query("app_data", null, "tag=?", new String[] { tags[i] }, null, null, "modifieded_time DESC");
			if (cur.moveToFirst()) {
				value = cur.getString(cur.getColumnIndex("value"));
			}
			cur.close();
		}
		return value;
	}

	/**
	 * Loads the start page of the contents: a URL as it is, a path from the app's data folder.
	 */
	public void loadContents(String name) {
		mContentsName = name;
		String path = getContentPath(name);
		if (!path.contains("://")) {
			path = "file://" + getApplicationInfo().dataDir + "/" + path;
		}
		if (mUseLoadingSplash) {
			mContentsView.setVisibility(View.INVISIBLE);
		}
		mContentsView.loadUrl(path);
	}

	protected void onContentsFinished(ContentsStatusEvent ev) {
	}

	/**
	 * Called on the page's thread; handled on the main thread, in order.
	 */
	public void onContentStatusChanged(ContentsStatusEvent ev) {
		mhandlerContentStatusChanged.obtainMessage(ev.getType(), ev).sendToTarget();
	}

	private Handler mhandlerContentStatusChanged = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 6) {
				onContentsFinished((ContentsStatusEvent)msg.obj);
			}
		}
	};

	private class Bridge {
		@JavascriptInterface
		public String processRequest(String request) {
			try {
				return mAPIBridgeService.processRequest(mContentsView, new JSONObject(request));
			} catch (JSONException e) {
				return null;
			}
		}
	}
}
