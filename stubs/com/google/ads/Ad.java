// Stand-in for the legacy Google AdMob SDK: Ad.
package com.google.ads;

/**
 * An ad that reports to an AdListener.
 */
public interface Ad {
}
