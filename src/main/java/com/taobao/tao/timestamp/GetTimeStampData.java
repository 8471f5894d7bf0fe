/*
 * Bean with one string property, t, read and written through getT and setT.
 */
package com.taobao.tao.timestamp;

/**
 * Data of the server time answer: t, the server's time in milliseconds, as text.
 */
public class GetTimeStampData {
	private String t;

	public String getT() {
		return t;
	}

	public void setT(String t) {
		this.t = t;
	}
}
