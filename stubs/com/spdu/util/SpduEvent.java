/*
 * Stand-in for the SPDY SDK's connection event; here only the connection-reuse kind, carrying
 * how many requests one connection served.
 */
package com.spdu.util;

public class SpduEvent {
	public enum EventType {
		CONNECTIONREUSABILITY
	}

	private final EventType mType;
	private final int mReusability;

	public SpduEvent(EventType type, int reusability) {
		mType = type;
		mReusability = reusability;
	}

	public EventType getEventType() {
		return mType;
	}

	public int getReusability() {
		return mReusability;
	}
}
