package com.telsatia.lib.app;

import android.app.Activity;

import com.telsatia.lib.widget.ContentsStatusEvent;
import com.telsatia.lib.widget.ContentsStatusListener;

/**
 * Skeleton, completed with the screens' issue.
 */
public class YGLocalWebActivity extends Activity implements ContentsStatusListener {
	protected String mContentsName = null;
	protected boolean mUseLoadingSplash = false;

	protected void init() {
	}

	protected String getContentPath(String name) {
		return name;
	}

	public void loadContents(String name) {
	}

	protected void onContentsFinished(ContentsStatusEvent ev) {
	}

	public void onContentStatusChanged(ContentsStatusEvent ev) {
	}
}
