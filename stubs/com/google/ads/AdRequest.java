// Stand-in for the legacy Google AdMob SDK: AdRequest.
package com.google.ads;

/**
 * A request for an ad.
 */
public class AdRequest {

	public enum ErrorCode {
		/** No ad to serve. */
		NO_FILL
	}

	public AdRequest() {
	}
}
