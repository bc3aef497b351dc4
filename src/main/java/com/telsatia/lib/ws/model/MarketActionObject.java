/*
 * Builds a view intent that opens an app's store page. It takes the market preferred by the
 * running application and picks the URL of the matching entry in the "markets" array. When no
 * entry matches, it falls back to the MARKET_NOM entry. getMarket offers a separate name lookup
 * that stops at the first match.
 */
package com.telsatia.lib.ws.model;

import android.content.Context;
import android.content.Intent;

import com.telsatia.lib.app.YGApplication;

import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class MarketActionObject extends ActionObject {

	public static final String MARKETS_KEY = "markets";
	public static final String ACTIVITY_KEY = "activity";
	
	public MarketActionObject(JSONObject jsonObj) {
		super(jsonObj);
	}
	
	public MarketActionObject(String jsonString) throws JSONException {
		super(jsonString);
	}

	/**
	 * A new MarketArray is built on every call. When "markets" is missing, optJSONArray supplies
	 * null to it.
	 */
	public MarketArray getMarkets() {
		return new MarketArray(jsonObj.optJSONArray(MARKETS_KEY));
	}
	
	public MarketObject getMarket(String marketName) {
		MarketObject target = null;
		
		if (marketName == null) {
			return null;
		}
		
		// Find market matching name
		MarketArray markets = new MarketArray(jsonObj.optJSONArray(MARKETS_KEY));
		if (markets != null) {
			int numMarkets = markets.length();
			for (int i=0; i<numMarkets; ++i) {
				MarketObject market = markets.get(i);
				// Market names are matched without regard to case, and the loop stops at the first
				// match.
				if ((market != null) && marketName.equalsIgnoreCase(market.getMarketType())) {
					target = market;
					break;
				}
			}
		}
		
		return target;
	}
	
	@Override
	public Intent generateIntent(Context context) {
		// The application object must be a YGApplication, because the cast fails for any other
		// type.
		YGApplication app = (YGApplication)context.getApplicationContext();
		
		// Get user's preferred market 
		String targetMarket = app.getTargetMarketplace();
		String urlString = null;
		
		// See if we have market entry for this type; the last matching entry wins
		MarketArray markets = getMarkets();
		int numMarkets = markets.length();
		for (int i=0; i<numMarkets; ++i) {
			MarketObject market = markets.get(i);
			if ((market != null) && targetMarket.equalsIgnoreCase(market.getMarketType())) {
				urlString = market.getUrl();
			}
		}
		// Example: with preferred market "amzn" and entries only for "goog" and "nom", no URL is
		// found first, so the "nom" URL is used. If neither matches, no intent is built.
		if (urlString == null) {
			// Look for default
			targetMarket = MarketObject.MARKET_NOM;
			for (int i=0; i<numMarkets; ++i) {
				MarketObject market = markets.get(i);
				if ((market != null) && targetMarket.equalsIgnoreCase(market.getMarketType())) {
					urlString = market.getUrl();
				}
			}
		}
		
		Intent intent = null;
		if (urlString != null) {
			try {
				intent = Intent.parseUri(urlString, 0);
				// Any component or selector named inside the URI is cleared, so the intent is
				// resolved only by its ACTION_VIEW action and data.
				intent.setComponent(null);
				intent.setSelector(null);
				intent.setAction(Intent.ACTION_VIEW);
				// setFlags replaces any flags parsed from the URI with FLAG_ACTIVITY_NEW_TASK
				// alone.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			} catch (URISyntaxException ex) {
				intent = null;
			}
		}
		
		return intent;
	}
}
