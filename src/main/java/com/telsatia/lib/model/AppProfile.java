/*
 * Holds the display data for one app: its ids and names, image and description URLs, an action
 * object and a list of screenshot URLs. One constructor copies each field from an AppProfileObject
 * through the setters, and copies the screenshot JSON array into the list one string at a time.
 * The other leaves every field null and the list empty. Every field has a plain getter and setter.
 */
package com.telsatia.lib.model;

import com.telsatia.lib.ws.model.ActionObject;
import com.telsatia.lib.ws.model.AppProfileObject;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class AppProfile {

	private String		mAppId = null;
	private String 		mTitle = null;
	private String 		mName = null;
	private String 		mPackage = null;
	private String 		mScreenBackgroundUrl = null;
	private String		mFooterBackgroundUrl = null;
	private String 		mDownloadUrl = null;
	private String 		mLogoUrl = null;
	private ActionObject 		mAction = null;
	private String 		mDescriptionTextUrl = null;
	private String 		mDescriptionBackgroundUrl = null;
	private String 		mDescriptionUrl = null;
	private String		mAppIconUrl = null;
	private String		mTitleScreenshotUrl = null;
	private String		mMarketplaceImageUrl = null;

	/**
	 * Starts empty rather than null, so appendScreenShotUrl works at once; only setScreenShotUrls
	 * can replace it.
	 */
	private ArrayList<String> 	mScreenShotUrls = new ArrayList<String>();

	public AppProfile() 
	{

	}

	/**
	 * appProfileObject is dereferenced at once, so it must not be null; the download URL is not
	 * copied and stays null.
	 */
	public AppProfile(AppProfileObject appProfileObject) {
		setAppId(appProfileObject.getAppId());
		setTitle(appProfileObject.getAppTitle());
		setName(appProfileObject.getAppName());
		setPackage(appProfileObject.getPackageName());
		setLogoUrl(appProfileObject.getLogoUrl()); 

		setScreenBackgroundUrl(appProfileObject.getScreenBackgroundUrl());
		setFooterBackgroundUrl(appProfileObject.getFooterBackgroundUrl());
		setDescriptionBackgroundUrl(appProfileObject.getDescBackgroundUrl());
		setDescriptionTextUrl(appProfileObject.getDescTextUrl());
		setDescriptionUrl(appProfileObject.getDescUrl());
		setAppIconUrl(appProfileObject.getIconUrl());
		setActionObject(appProfileObject.getActionData());
		setTitleScreenshotUrl(appProfileObject.getTitleScreenUrl());

		setMarketplaceImageUrl(appProfileObject.getMarketplaceImageUrl());

		JSONArray screenshotArray = appProfileObject.getScreenshotArray();
		// A null array leaves the list empty.
		if(screenshotArray != null) {
			int len = screenshotArray.length();
			for(int i=0; i<len; i++) {
				// An entry whose read throws is skipped and logged, and the loop goes on with the
				// next index.
				try {
					String url = screenshotArray.getString(i);
					appendScreenShotUrl(url);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}		
	}

	public void setTitleScreenshotUrl(String screenshotUrl) {
		mTitleScreenshotUrl = screenshotUrl;		
	}

	public String getTitleScreenshotUrl() {
		return mTitleScreenshotUrl;
	}

	public String getAppId() {
		return mAppId;
	}

	public void setAppId(String appId) {
		this.mAppId = appId;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String getPackage() {
		return mPackage;
	}

	public void setPackage(String apPackage) {
		this.mPackage = apPackage;
	}

	public String getDownloadUrl() {
		return mDownloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.mDownloadUrl = downloadUrl;
	}

	public String getLogoUrl() {
		return mLogoUrl;
	}

	public void setLogoUrl(String logoUrl) {
		this.mLogoUrl = logoUrl;
	}

	public ActionObject getActionObject() {
		return mAction;
	}

	public void setActionObject(ActionObject action) {
		this.mAction = action;
	}

	public String getDescriptionTextUrl() {
		return mDescriptionTextUrl;
	}

	public void setDescriptionTextUrl(String descriptionUrl) {
		this.mDescriptionTextUrl = descriptionUrl;
	}

	public String getDescriptionBackgroundUrl() {
		return mDescriptionBackgroundUrl;
	}

	public void setDescriptionBackgroundUrl(String descriptionBackgroundUrl) {
		this.mDescriptionBackgroundUrl = descriptionBackgroundUrl;
	}

	public String getScreenBackgroundUrl() {
		return mScreenBackgroundUrl;
	}

	public void setScreenBackgroundUrl(String screenshotBackgroundUrl) {
		this.mScreenBackgroundUrl = screenshotBackgroundUrl;
	}

	public String getDescriptionUrl() {
		return mDescriptionUrl;
	}

	public void setDescriptionUrl(String descriptionUrl) {
		this.mDescriptionUrl = descriptionUrl;
	}

	/**
	 * Returns the live list, so changes the caller makes show up in this profile.
	 */
	public ArrayList<String> getScreenShotUrls() {
		return mScreenShotUrls;
	}

	/**
	 * Stores the caller's list by reference; later appends go into that same list.
	 */
	public void setScreenShotUrls(ArrayList<String> screenShotUrls) {
		this.mScreenShotUrls = screenShotUrls;
	}

	/**
	 * Appends at the end, keeping the order of the source array.
	 */
	public void appendScreenShotUrl(String url) {
		mScreenShotUrls.add(url);
	}

	public String getFooterBackgroundUrl() {
		return mFooterBackgroundUrl;
	}

	public void setFooterBackgroundUrl(String mFooterBackgroundUrl) {
		this.mFooterBackgroundUrl = mFooterBackgroundUrl;
	}

	public String getAppIconUrl() {
		return mAppIconUrl;
	}

	public void setAppIconUrl(String mAppIconUrl) {
		this.mAppIconUrl = mAppIconUrl;
	}

	public void setMarketplaceImageUrl(String mMarketPlaceImageUrl) {
		this.mMarketplaceImageUrl = mMarketPlaceImageUrl;
	}
	
	public String getMarketplaceImageUrl() {
		return this.mMarketplaceImageUrl;
	}

}
