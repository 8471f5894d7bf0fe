/*
 * Stand-in for the statistics SDK's TBS facade (user-behaviour and error reporting). It only logs
 * what it is given and records it in TBS.records, so a test may read it; nothing is sent.
 */
package com.taobao.statistic;

import android.taobao.util.TaoLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TBS {
	private static final String TAG = "TBS";

	/** Every call, as "Ext:<page>,<id>,<args...>" / "Ext:<id>,<args...>" / "Adv:<exception>". */
	public static final List<String> records = new CopyOnWriteArrayList<String>();

	private static void record(String line) {
		records.add(line);
		TaoLog.Logd(TAG, line);
	}

	public static class Ext {
		public static void commitEvent(int eventId, Object... args) {
			record("Ext:" + join(eventId, args));
		}

		public static void commitEvent(String page, int eventId, Object... args) {
			record("Ext:" + page + "," + join(eventId, args));
		}

		private static String join(int eventId, Object[] args) {
			StringBuilder sb = new StringBuilder().append(eventId);
			for (Object o : args) {
				sb.append(',').append(o);
			}
			return sb.toString();
		}
	}

	public static class Adv {
		public static void onCaughException(Throwable e) {
			record("Adv:" + e);
		}
	}
}
