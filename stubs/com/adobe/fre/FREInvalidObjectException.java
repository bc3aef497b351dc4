// Stand-in for the Adobe AIR native extension API (FlashRuntimeExtensions): FREInvalidObjectException.
package com.adobe.fre;

/**
 * Thrown when an object is no longer valid.
 * The stand-in's objects stay valid, so it never throws it; callers still catch it.
 */
public class FREInvalidObjectException extends Exception {
}
