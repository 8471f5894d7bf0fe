/*
 * Drives the SDK end to end against a local gateway. main stores the gateway URL and image name as
 * system properties, runs the single test through JUnitCore and exits 1 when it fails. The test
 * first sets SDKConfig and calls TaoSDK.init. It then pulls the server time and waits on a latch
 * that the listener releases, and reads the device id both asynchronously and from local storage.
 * Last, it binds an image into an ImageView, pumping the Robolectric main looper until the
 * drawable appears or ten seconds pass.
 */
package example;

import android.app.Application;
import android.graphics.drawable.Drawable;
import android.taobao.common.SDKConfig;
import android.taobao.common.TaoSDK;
import android.taobao.deviceid.DeviceIDManager;
import android.taobao.imagebinder.DrawableProxy;
import android.taobao.imagebinder.ImagePoolBinder;
import android.widget.ImageView;

import com.taobao.tao.timestamp.TimeStampManager;
import com.taobao.tao.timestamp.TimeStampStateListener;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host app's part, run under Robolectric against the gateway stand-in:
 * java ... example.SdkExample http://127.0.0.1:8090 [image name]
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SdkExample {
	private static final String APPKEY = "example";

	public static void main(String[] args) {
		// With no arguments the defaults are used; the test reads these properties because JUnit
		// runs it without main's arguments.
		System.setProperty("example.gateway", args.length > 0 ? args[0] : "http://127.0.0.1:8090");
		System.setProperty("example.image", args.length > 1 ? args[1] : "placeholder.png");
		Result r = new JUnitCore().run(SdkExample.class);
		for (Failure f : r.getFailures()) {
			System.err.println(f.getTrace());
		}
		// Exit status is 0 only when the test passed, so a calling script can check it.
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		String gateway = System.getProperty("example.gateway").replaceAll("/+$", "");
		Application app = RuntimeEnvironment.getApplication();
		// Requests go to the gateway's /gw path; these global settings are stored before
		// TaoSDK.init is called.
		SDKConfig.getInstance().setGlobalBaseUrl(gateway + "/gw");
		SDKConfig.getInstance().setGlobalAppkey(APPKEY);
		SDKConfig.getInstance().setGlobalAppSecret("example-secret");
		TaoSDK.init(app);

		// server time
		final CountDownLatch timeLoaded = new CountDownLatch(1);
		TimeStampManager time = TimeStampManager.instance();
		time.addTimeStampStateListener(new TimeStampStateListener() {
			public void onStart() {
			}

			// Any flag releases the latch, so a failed pull also ends the wait; whether the time
			// loaded is checked afterwards.
			public void onReceived(int flag) {
				timeLoaded.countDown();
			}
		});
		time.pullTimeStamp(true);
		// Waits at most ten seconds and ignores whether the latch was released; the printed state
		// tells it.
		timeLoaded.await(10, TimeUnit.SECONDS);
		long t = time.getCurrentTimeStamp();
		System.out.println("server time: " + t + " (" + new Date(t) + "), state "
				+ (time.getTimeStampState() == TimeStampManager.TIME_FLAG_LOADED ? "LOADED" : "not loaded")
				+ ", this machine's clock differs by " + (System.currentTimeMillis() - t) + " ms");

		// device id
		DeviceIDManager ids = DeviceIDManager.getInstance();
		// getDeviceID returns a future; get with a ten-second limit throws TimeoutException past
		// that, which fails the test.
		System.out.println("device id: " + ids.getDeviceID(app, APPKEY).get(10, TimeUnit.SECONDS));
		System.out.println("device id (local read): " + ids.getLocalDeviceID(app, APPKEY));

		// an image of the stand-in's folder bound into an ImageView
		String url = gateway + "/files/" + System.getProperty("example.image");
		ImagePoolBinder binder = new ImagePoolBinder("example", app, 1, 0);
		ImageView view = new ImageView(app);
		binder.setImageDrawable(url, view);
		long end = System.currentTimeMillis() + 10000;
		// Robolectric's main looper runs posted work only when idled, so each 20 ms pass idles it
		// until a DrawableProxy is set or the deadline passes.
		while (!(view.getDrawable() instanceof DrawableProxy) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		Drawable d = view.getDrawable();
		System.out.println("image: " + url + " -> "
				+ (d instanceof DrawableProxy ? d.getIntrinsicWidth() + " x " + d.getIntrinsicHeight() : "not bound"));
		binder.destroy();
	}
}
