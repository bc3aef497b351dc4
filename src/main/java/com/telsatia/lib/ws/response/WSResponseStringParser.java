/*
 * Decodes the response body as UTF-8 after reading its bytes through WSResponseByteArrayParser; a
 * null from that reader stays null.
 */
package com.telsatia.lib.ws.response;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Gives the response body as a UTF-8 String.
 */
public class WSResponseStringParser extends WSResponseParser {

	@Override
	public Object parseContent(InputStream content) {
		byte[] bytes = (byte[])new WSResponseByteArrayParser().parseContent(content);
		String result = null;
		if (bytes != null) {
			try {
				result = new String(bytes, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
		}
		return result;
	}
}
