package com.telsatia.lib.manager;

import com.telsatia.lib.widget.YGPlatformEvent;
import com.telsatia.lib.widget.YGPlatformEventListener;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the platform events raised by the platform's screens to every registered listener, on the
 * thread that raises them.
 */
public class YGPlatformEventManager {

	private CopyOnWriteArrayList<YGPlatformEventListener> mListeners = new CopyOnWriteArrayList<YGPlatformEventListener>();

	public YGPlatformEventManager() {
	}

	/**
	 * Adds the listener once; registering it again changes nothing.
	 */
	public void registerListener(YGPlatformEventListener listener) {
		if (listener != null)
			mListeners.addIfAbsent(listener);
	}

	public void unregisterListener(YGPlatformEventListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * Raises an event.
	 * 
	 * @param source The object raising it.
	 * @param type One of YGPlatformEvent.PF_EVENT_*.
	 * @param data Data for the event, or null.
	 */
	public void raisePlatformEvent(Object source, int type, Object data) {
		YGPlatformEvent event = new YGPlatformEvent(source, type, data);
		for (YGPlatformEventListener listener : mListeners) {
			listener.onReceivedEvent(event);
		}
	}
}
