// Stand-in for the Adobe AIR native extension API (FlashRuntimeExtensions): FREExtension.
package com.adobe.fre;

/**
 * A native extension. The host creates it from the initializer class name, calls initialize(),
 * then createContext(), and dispose() when it shuts down.
 */
public interface FREExtension {

	void initialize();

	FREContext createContext(String contextType);

	void dispose();
}
