/*
 * Stand-in for the SPDY SDK's listener of connection events.
 */
package com.spdu.util;

public interface SpduEventListener {
	void eventFromSpdu(SpduEvent event);
}
