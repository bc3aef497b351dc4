/*
 * Fetches a cross-sell app profile from a web service and shows it as a full-screen page:
 * background, title, footer and description images, an HTML description, and a market button. init
 * binds the views and submits the request. receivedResponse then reads the profile's URLs, builds
 * the market intent and starts five downloads. Each of the five finished views is removed from a
 * shared pending set, and the loading screen fades out when the set is empty. A failed request
 * shows an error dialog, and dismissing it closes the activity. Lifecycle hooks log start and end
 * events and cancel a request that is still in flight.
 */
package com.telsatia.lib.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.telsatia.lib.R;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.widget.AsyncImageView;
import com.telsatia.lib.widget.YGErrorDialog;
import com.telsatia.lib.ws.model.ActionObject;
import com.telsatia.lib.ws.model.AppProfileObject;
import com.telsatia.lib.ws.model.MarketActionObject;
import com.telsatia.lib.ws.request.WSRequest;
import com.telsatia.lib.ws.request.WSRequestFactory;

import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class AppProfileActivity extends Activity implements WSRequest.IWSRequestCallback
{
	/**
	 * Prefix for logged event names, giving names such as "app_profile.start".
	 */
	public static final String					LOG_TAG_PREFIX							= "app_profile";
	
	public static final String					APP_ID									= "AppId";
	public static final String					LAYOUT_ID								= "LayoutId";
	
	/**
	 * Default layout, used by init when the intent has no LayoutId extra.
	 */
	protected int								mID_LAYOUT_APP_PROFILE_SCREEN			= R.layout.app_profile_screen;
	
	/**
	 * Non-null only while a request is in flight; this stops a second submit and lets onDestroy
	 * cancel it.
	 */
	private WSRequest							mrequestAppProfile						= null;
	
	private int									mAppId									= 0;
	private int									mLayoutId								= mID_LAYOUT_APP_PROFILE_SCREEN;
	private AsyncImageView						mivBackground							= null;
	private ImageView							mivDescBgDefault						= null;
	private AsyncImageView						mivDescBgApp							= null;
	private ImageView							mivFooterBgDefault						= null;
	private AsyncImageView						mivFooterBgApp							= null;
	private AsyncImageView						mivTitle								= null;
	private ImageView							mivAndroid								= null;
	private ImageButton							mbtnMarket								= null;
	private RelativeLayout						mpbLoadingSplash						= null;
	private WebView								mwvDesc									= null;
	private Animation							manimFadeIn								= null;
	private Animation							manimFadeOut							= null;
	
	private String								murlDescBackground						= null;
	private String								murlDescContents						= null;
	private String								murlAppTitle							= null;
	private String								murlScreenBackground					= null;
	private String								murlFooterBackground					= null;
	
	/**
	 * Stays null until a profile loads, or when its action cannot be parsed; the click then shows
	 * the coming-soon dialog instead.
	 */
	private Intent								mMarketIntent							= null;
	
	/*EVENT LISTENERS*/
	protected View.OnClickListener				mlistenerOnClickMarket					= new View.OnClickListener()
																						{
																							@Override
																							public void onClick(View v)
																							{
																								YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".market.click", "", System.currentTimeMillis());
																								if ( mMarketIntent != null )
																								{
																									startActivity(mMarketIntent);
																								}
																								else
																								{
																									// Any failure building or showing the dialog is
																									// swallowed, so the click cannot crash the screen.
																									try
																									{
																										YGErrorDialog egErrorDialog = new YGErrorDialog(AppProfileActivity.this);
																										egErrorDialog.setBackgroundImage(R.drawable.market_coming_soon);
																										egErrorDialog.show();
																									}
																									catch (Exception e)
																									{
																									}
																								}
																							}
																						};	
	
	/*UTILITIES*/
	HashSet<View>								mqueueDownloadings						= new HashSet<View>();
	/**
	 * Called whether or not the load succeeded, so a failed image still counts as done; the view
	 * that empties the pending set triggers the fade-in.
	 */
	AsyncImageView.PostLoadCallback				mcallbackFetchImage						= new AsyncImageView.PostLoadCallback()
																						{
																							public void completedLoadImage(AsyncImageView aivtarget, boolean bSucceeded)
																							{
																								mqueueDownloadings.remove(aivtarget);
																								if (mqueueDownloadings.isEmpty())
																								{
																									hideLoadingScreen();
																								}
																							}
																						};

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, which init calls.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        init();
    }
	
	@Override
	protected void onDestroy()
	{
		// Cancelling keeps a late callback from touching the views of a destroyed activity.
		if (mrequestAppProfile != null)
		{
			mrequestAppProfile.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".start", "app_id:"+mAppId, System.currentTimeMillis());
	}
	
	@Override
	protected void onPause()
	{
		// Only a real exit logs the end event and flushes the logs; an ordinary pause does
		// neither.
		if (this.isFinishing())
		{
			YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".end", "app_id:"+mAppId, System.currentTimeMillis());
			YGLogManager.getInstance().postLogs();
		}
		super.onPause();
	}

	private void init()
	{
		Intent intent = getIntent();
		if (intent != null)
		{
			// Without extras, the app id stays 0 and the layout falls back to the default.
			mAppId = intent.getIntExtra(APP_ID, 0);
			mLayoutId = intent.getIntExtra(LAYOUT_ID, mID_LAYOUT_APP_PROFILE_SCREEN);
		}
		
		setContentView(mLayoutId);
		
		manimFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		manimFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		mivBackground = (AsyncImageView) findViewById(R.id.iv_bg);
		mivDescBgDefault = (ImageView) findViewById(R.id.iv_desc_bg_default);
		mivDescBgApp = (AsyncImageView) findViewById(R.id.iv_desc_bg_app);
		mivFooterBgDefault = (ImageView) findViewById(R.id.iv_footer_bg_default);
		mivFooterBgApp = (AsyncImageView) findViewById(R.id.iv_footer_bg_app);
		mivTitle = (AsyncImageView) findViewById(R.id.iv_title);
		mivAndroid = (ImageView) findViewById(R.id.iv_android);
		mpbLoadingSplash = (RelativeLayout) findViewById(R.id.grp_loading_message);
		mwvDesc = (WebView) findViewById(R.id.wv_desc);
		// A transparent WebView lets the description background image behind it show through.
		mwvDesc.setBackgroundColor(Color.TRANSPARENT);
		mwvDesc.setWebViewClient(new WebViewClient()
		{
			// The description page is one of the five pending items, and its load finishing counts
			// the same as an image finishing.
			public void onPageFinished(WebView aview, String astrUrl)
			{
				mqueueDownloadings.remove(aview);
				if (mqueueDownloadings.isEmpty())
				{
					hideLoadingScreen();
				}
			}
		});
		// Clearing the cache, disk files included, makes the description load fresh each time.
		mwvDesc.clearCache(true);
		
		mbtnMarket = (ImageButton) findViewById(R.id.btn_market);
		mbtnMarket.setOnClickListener(mlistenerOnClickMarket);
		ImageButton btnClose = (ImageButton) findViewById(R.id.btn_close);
		btnClose.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".close.click", "", System.currentTimeMillis());
				AppProfileActivity.this.finish();
			}
		});
		
		loadAppProfileFromServer();
	}
	
	private void loadAppProfileFromServer()
	{
		// The loading screen is shown only if the factory actually returned a request to submit.
		if (mrequestAppProfile == null)
		{
			YGApplication ygApp = (YGApplication) getApplication();
			WSRequestFactory requestFactory = ygApp.getRequestFactory();
			mrequestAppProfile = requestFactory.createRequestGetAppProfileForCrossSell(this, mAppId);
			if (mrequestAppProfile != null)
			{
				mrequestAppProfile.submit();
				showLoadingScreen();
			}
		}
	}
	
	private void onAppProfileLoadedFromServer(WSRequest aRequest)
	{
		Object oResult = aRequest.getResult();
		if (oResult != null)
		{
			AppProfileObject aoProfile = new AppProfileObject((JSONObject) oResult);
			if (aoProfile != null)
			{
				murlDescBackground = aoProfile.getDescBackgroundUrl();
				murlDescContents = aoProfile.getDescUrl();
				murlAppTitle = aoProfile.getLogoUrl();
				murlScreenBackground = aoProfile.getScreenBackgroundUrl();
				murlFooterBackground = aoProfile.getFooterBackgroundUrl();
				
				ActionObject				aoAction				= aoProfile.getActionData();
				MarketActionObject			aoMarketAction			= null;
				// The action is turned into a string and parsed again as a market action; on a
				// JSONException, mMarketIntent stays null.
				try {aoMarketAction = new MarketActionObject(aoAction.toString());} catch (JSONException e) {e.printStackTrace();}
				if (aoMarketAction != null) {mMarketIntent = aoMarketAction.generateIntent(this);}
				
				YGApplication ygApp = (YGApplication) getApplication();
				// All five views are added before any fetch starts, so a fast completion cannot
				// empty the set and hide the loading screen while others are still pending.
				mqueueDownloadings.clear();
				mqueueDownloadings.add(mivBackground);
				mqueueDownloadings.add(mivDescBgApp);
				mqueueDownloadings.add(mivFooterBgApp);
				mqueueDownloadings.add(mivTitle);
				mqueueDownloadings.add(mwvDesc);
				mivBackground.registerPostFetchCallback(mcallbackFetchImage);
				mivBackground.fetch(murlScreenBackground, ygApp);
				// The nine-patch chunk comes from the bundled template drawable, so the downloaded
				// description background stretches the same way as that template.
				Bitmap bmTemplate = BitmapFactory.decodeResource(getResources(), R.drawable.crosssell_desc_bg);
				byte[] chunk = bmTemplate.getNinePatchChunk();
				mivDescBgApp.enable9Patch(true, chunk);
				mivDescBgApp.registerPostFetchCallback(mcallbackFetchImage);
				mivDescBgApp.fetch(murlDescBackground, ygApp);
				mivFooterBgApp.registerPostFetchCallback(mcallbackFetchImage);
				mivFooterBgApp.fetch(murlFooterBackground, ygApp);
				mivTitle.registerPostFetchCallback(mcallbackFetchImage);
				mivTitle.fetch(murlAppTitle, ygApp);
				
				mwvDesc.loadUrl(murlDescContents);
			}
		}
	}
	
	private void showLoadingScreen()
	{
		mpbLoadingSplash.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Fades in the downloaded content and the market button, and fades out the placeholder image
	 * and the loading group.
	 */
	private void hideLoadingScreen()
	{
		mivTitle.startAnimation(manimFadeIn);
		mivTitle.setVisibility(View.VISIBLE);
		mivBackground.startAnimation(manimFadeIn);
		mivBackground.setVisibility(View.VISIBLE);
		mivAndroid.startAnimation(manimFadeOut);
		mivAndroid.setVisibility(View.GONE);
		mivFooterBgApp.startAnimation(manimFadeIn);
		mivFooterBgApp.setVisibility(View.VISIBLE);
		mbtnMarket.startAnimation(manimFadeIn);
		mbtnMarket.setVisibility(View.VISIBLE);
		mpbLoadingSplash.startAnimation(manimFadeOut);
		mpbLoadingSplash.setVisibility(View.GONE);
		mivDescBgApp.startAnimation(manimFadeIn);
		mivDescBgApp.setVisibility(View.VISIBLE);
		mwvDesc.startAnimation(manimFadeIn);
		mwvDesc.setVisibility(View.VISIBLE);
	}
	/* WebServices Implementation*/
	public void receivedResponse(WSRequest aRequest)
	{
		// Only the request this screen submitted is handled, compared by identity; clearing it
		// afterwards lets a later call submit again.
		if (aRequest == mrequestAppProfile)
		{
			onAppProfileLoadedFromServer(aRequest);
			mrequestAppProfile = null;
		}
	}

	public void receivedError(WSRequest aRequest)
	{
		if (aRequest == mrequestAppProfile)
		{
			// After an error the error popup shows (1001: no connection), and closing it closes
			// the screen.
			aRequest.getResult();
			mrequestAppProfile = null;
			YGErrorDialog egErrorDialog = new YGErrorDialog(AppProfileActivity.this);
			// A network error shows the connection image; every other status shows the server
			// image.
			egErrorDialog.setMessageImage((aRequest.getResultStatusCode() == WSRequest.STATUS_NETWORK_ERROR) ? R.drawable.error_msg_connection : R.drawable.error_msg_server);
			// The screen has nothing to show without a profile, so closing the dialog finishes the
			// activity.
			egErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface aDialog)
				{
					AppProfileActivity.this.finish();
				}
			});
			egErrorDialog.show();
		}
	}
}
