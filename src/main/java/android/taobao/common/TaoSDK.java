/*
 * init pushes one context into SDKConfig, ApiRequestMgr and TaoApiRequest, then registers a
 * DnsReceiver once for each distinct context. waitInit lets other threads block until no init is
 * running. The two meet on sLock: sIniting counts the inits in progress, and every init, even one
 * that throws, lowers the count and wakes the waiters.
 */
package android.taobao.common;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.taobao.apirequest.ApiRequestMgr;
import android.taobao.apirequest.DnsReceiver;
import android.taobao.apirequest.TaoApiRequest;
import android.taobao.util.TaoLog;

/**
 * Starts the SDK: the global context, the request engine's context, the request parameters taken
 * from the phone and the receiver of pushed DNS answers.
 */
public class TaoSDK {
	private static final String TAG = "TaoSDK";
	private static final String ACTION_DNS = "setaobao.bbox.DNS";

	private static final Object sLock = new Object();
	/** number of inits running */
	private static int sIniting;
	/** the context the DNS receiver is registered with */
	private static Context sDnsContext;

	public static void init(Context context) {
		synchronized (sLock) {
			sIniting++;
		}
		try {
			// The application context is preferred so the stored references don't keep an
			// activity; a context without one is used as it is.
			Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
			SDKConfig.getInstance().setGlobalContext(app);
			ApiRequestMgr.getInstance().m_Context = app;
			TaoApiRequest.init(app);
			// Repeat inits with the same application context skip registration, so each context
			// gets exactly one receiver.
			if (sDnsContext != app) {
				sDnsContext = app;
				IntentFilter filter = new IntentFilter(ACTION_DNS);
				// the DNS answers come from another component
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					// On TIRAMISU and later the exported flag must be passed explicitly.
					app.registerReceiver(new DnsReceiver(), filter, Context.RECEIVER_EXPORTED);
				} else {
					app.registerReceiver(new DnsReceiver(), filter);
				}
			}
			TaoLog.Logi(TAG, "init done");
		} finally {
			synchronized (sLock) {
				sIniting--;
				sLock.notifyAll();
			}
		}
	}

	/** Returns once a running init has finished, at once when none is running. */
	public static void waitInit() {
		synchronized (sLock) {
			while (sIniting > 0) {
				try {
					sLock.wait();
				} catch (InterruptedException e) {
					// An interrupt ends the wait early, possibly before the running init has
					// finished.
					return;
				}
			}
		}
	}
}
