/*
 * Carries a platform notification. It holds an integer type taken from the PF_EVENT constants, an
 * optional untyped payload, and the object that raised it.
 */
package com.telsatia.lib.widget;

import java.util.EventObject;

public class YGPlatformEvent extends EventObject {

	/**
	 * The values are grouped by tens: the 1 to 7 codes open or close screens, 11 to 14 report
	 * activity lifecycle changes, and 21 reports registration.
	 */
	public static final int PF_EVENT_OPEN_FEEDS = 1;
	public static final int PF_EVENT_CLOSE_FEEDS = 2;
	public static final int PF_EVENT_OPEN_LEADERBOARD = 3;
	public static final int PF_EVENT_CLOSE_LEADERBOARD = 4;
	public static final int PF_EVENT_OPEN_USER_FLOW = 5;
	public static final int PF_EVENT_CLOSE_USER_FLOW = 6;
	public static final int PF_EVENT_OPEN_INVITE_FLOW = 7;
	public static final int PF_EVENT_ACTIVITY_STARTED = 11;
	public static final int PF_EVENT_ACTIVITY_STOPPED = 12;
	public static final int PF_EVENT_ACTIVITY_PAUSED = 13;
	public static final int PF_EVENT_ACTIVITY_RESUMED = 14;

	public static final int PF_EVENT_USER_REGISTERED = 21;

	private int mType;
	/**
	 * The payload is not checked in any way, and its kind depends on the event type.
	 */
	private Object mData;

	public YGPlatformEvent(Object source, int type, Object data) {
		super(source);
		this.source = source;
		mData = data;
		mType = type;
	}

	public Object getData() {
		return mData;
	}

	public int getType() {
		return mType;
	}

}
