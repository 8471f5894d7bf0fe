/*
 * Each put stamps the entry with the current time and every read compares that stamp with the
 * interval, so expiry holds even if the Expirer never runs; the Expirer only frees memory. A new
 * interval also applies to entries already stored, since age is computed at read time.
 */
package android.taobao.util;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A map whose entries expire a set number of seconds after they were put. Expired entries read
 * as absent; the Expirer thread removes them from memory.
 */
public class ExpiringMap<K, V> {
	private final ConcurrentHashMap<K, Entry<V>> mMap = new ConcurrentHashMap<K, Entry<V>>();
	private volatile long mIntervalMs = 60 * 1000L;
	private final Expirer mExpirer = new Expirer();

	private static class Entry<V> {
		final V value;
		final long time;

		Entry(V value, long time) {
			this.value = value;
			this.time = time;
		}
	}

	/**
	 * @param seconds lifetime of an entry
	 */
	public void setExpirationInterval(int seconds) {
		mIntervalMs = seconds * 1000L;
	}

	public Expirer getExpirer() {
		return mExpirer;
	}

	public V put(K key, V value) {
		Entry<V> old = mMap.put(key, new Entry<V>(value, System.currentTimeMillis()));
		// Replacing an entry that had already expired returns null, as if the key were absent.
		return old == null || isExpired(old) ? null : old.value;
	}

	public V get(Object key) {
		Entry<V> e = mMap.get(key);
		if (e == null || isExpired(e)) {
			return null;
		}
		return e.value;
	}

	public boolean containsKey(Object key) {
		Entry<V> e = mMap.get(key);
		return e != null && !isExpired(e);
	}

	private boolean isExpired(Entry<V> e) {
		// E.g. with 60 s, an entry put at time t reads as absent from t+60000 ms; an interval of 0
		// expires every entry at once.
		return System.currentTimeMillis() - e.time >= mIntervalMs;
	}

	/**
	 * Background thread that drops expired entries once per interval.
	 */
	public class Expirer implements Runnable {
		private Thread mThread;

		public synchronized void startExpiring() {
			if (mThread != null) {
				return;
			}
			mThread = new Thread(this, "ExpiringMapExpirer");
			// As a daemon the thread won't keep the process alive, and repeat calls return before
			// starting another.
			mThread.setDaemon(true);
			mThread.start();
		}

		@Override
		public void run() {
			while (true) {
				try {
					// Sleeps at least one second, so an interval of 0 doesn't spin.
					Thread.sleep(Math.max(mIntervalMs, 1000L));
				} catch (InterruptedException e) {
					return;
				}
				Iterator<Map.Entry<K, Entry<V>>> it = mMap.entrySet().iterator();
				while (it.hasNext()) {
					if (isExpired(it.next().getValue())) {
						it.remove();
					}
				}
			}
		}
	}
}
