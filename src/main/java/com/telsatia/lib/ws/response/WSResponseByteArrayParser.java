/*
 * Reads a whole response stream into one byte array and returns it as the parsed content; a null
 * stream or a failed read gives null.
 */
package com.telsatia.lib.ws.response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class WSResponseByteArrayParser extends WSResponseParser
{
	@Override
	public Object parseContent(InputStream content) {
		byte[] result = null;
		if (content != null) {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();

			try {
				int nRead;
				byte[] data = new byte[16384];
				// The loop stops once read returns zero or less, with -1 marking end of stream,
				// copying up to 16384 bytes per pass.
				while ((nRead = content.read(data)) > 0) {
					buffer.write(data, 0, nRead);
				}
				result = buffer.toByteArray();
			} catch (IOException e) {
				// a failed read yields null
			} finally {
				try {
					buffer.close();
				} catch (IOException e) {
				}
			}
		}
		return result;
	}
}
