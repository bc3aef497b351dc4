// Stand-in for the Adobe AIR native extension API (FlashRuntimeExtensions): FRETypeMismatchException.
package com.adobe.fre;

/**
 * Thrown when an object does not hold a value of the requested type.
 */
public class FRETypeMismatchException extends Exception {

	public FRETypeMismatchException(String message) {
		super(message);
	}
}
