// Stand-in for the Adobe AIR native extension API (FlashRuntimeExtensions): FREFunction.
package com.adobe.fre;

/**
 * A function of an extension context that the game calls by name.
 */
public interface FREFunction {

	FREObject call(FREContext context, FREObject[] args);
}
