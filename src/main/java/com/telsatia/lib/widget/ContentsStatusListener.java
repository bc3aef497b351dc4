package com.telsatia.lib.widget;

/**
 * Receives the calls the game contents make to the platform, as ContentsStatusEvents.
 */
public interface ContentsStatusListener {
	public void onContentStatusChanged(ContentsStatusEvent event);
}
