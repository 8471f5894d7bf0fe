/*
 * Stand-in for the statistics SDK's device record (udid, imei, imsi), as DeviceInfo gives it.
 */
package com.taobao.statistic.core;

public class Device {
	private final String mUdid;
	private final String mImei;
	private final String mImsi;

	Device(String udid, String imei, String imsi) {
		mUdid = udid;
		mImei = imei;
		mImsi = imsi;
	}

	public String getUdid() {
		return mUdid;
	}

	public String getImei() {
		return mImei;
	}

	public String getImsi() {
		return mImsi;
	}
}
