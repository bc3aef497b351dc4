package com.telsatia.lib.widget;

/**
 * Receives the platform events (YGPlatformEvent.PF_EVENT_*) raised through YGPlatformEventManager.
 */
public interface YGPlatformEventListener {
	public void onReceivedEvent(YGPlatformEvent event);
}
