/*
 * Stand-in for the statistics SDK's DeviceInfo: reads imei and imsi from the device (empty when
 * not readable) and gives a udid made once and kept in the app's preferences.
 */
package com.taobao.statistic.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import java.util.UUID;

public class DeviceInfo {
	private static final String PREFS = "statistic_device";
	private static final String KEY_UDID = "udid";

	public static synchronized Device getDevice(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String udid = sp.getString(KEY_UDID, null);
		if (udid == null) {
			udid = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString(KEY_UDID, udid).commit();
		}
		String imei = "";
		String imsi = "";
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				imei = tm.getDeviceId() == null ? "" : tm.getDeviceId();
				imsi = tm.getSubscriberId() == null ? "" : tm.getSubscriberId();
			}
		} catch (Exception e) {
			// no permission or no telephony: both stay empty
		}
		return new Device(udid, imei, imsi);
	}
}
