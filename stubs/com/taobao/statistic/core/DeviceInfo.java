/*
 * Stand-in for the statistics SDK's DeviceInfo: reads imei and imsi from the device (empty when
 * not readable) and gives a udid made once and kept in the app's preferences.
 */
package com.taobao.statistic.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.taobao.util.PhoneInfo;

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
		String imei = PhoneInfo.getOriginalImei(context);
		String imsi = PhoneInfo.getOriginalImsi(context);
		return new Device(udid, imei == null ? "" : imei, imsi == null ? "" : imsi);
	}
}
