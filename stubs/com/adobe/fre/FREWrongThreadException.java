// Stand-in for the Adobe AIR native extension API (FlashRuntimeExtensions): FREWrongThreadException.
package com.adobe.fre;

/**
 * Thrown when an object is used off the thread the runtime called the extension on.
 * The stand-in keeps no thread rule, so it never throws it; callers still catch it.
 */
public class FREWrongThreadException extends Exception {
}
