package com.telsatia.lib.ws.response;

import java.io.InputStream;

/**
 * Turns the body of a web-service response into the result object that WSRequest.getResult()
 * hands to its callback.
 */
public abstract class WSResponseParser {

	/**
	 * Returns null when the content cannot be read or parsed.
	 */
	public abstract Object parseContent(InputStream content);
}
