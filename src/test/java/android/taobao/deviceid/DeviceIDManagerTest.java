/*
 * Tests DeviceIDManager against a loopback gateway that answers mtop.sys.newDeviceId and fails
 * every other API. Ids are named dev1, dev2 and so on by the number of requests seen. The handler
 * logs whether each request flagged new_device, may hold its answer on mGate, and answers with a
 * failure when mFail is set. The test checks that a fetched id is stored and then read locally,
 * that clear forces a new request, and that a failure stores nothing.
 */
package android.taobao.deviceid;

import static org.junit.Assert.*;

import android.app.Application;
import android.taobao.common.SDKConfig;
import android.taobao.common.TaoSDK;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceIDManagerTest {
	private HttpServer mServer;
	/** new_device of each newDeviceId request */
	private final List<String> mAsked = new CopyOnWriteArrayList<String>();
	/**
	 * A zero-count latch lets answers through until a test installs a closed one.
	 */
	private volatile CountDownLatch mGate = new CountDownLatch(0);
	private volatile boolean mFail;

	@Before
	public void setUp() throws Exception {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.setExecutor(Executors.newCachedThreadPool());
		mServer.createContext("/", ex -> {
			String q = URLDecoder.decode(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
			// Default answer is a failure ret, used for other APIs and for a device id request
			// while mFail is set.
			String body = "{\"api\":\"x\",\"v\":\"*\",\"ret\":[\"FAIL::no\",\"ERR_CODE::NO\"]}";
			if (q.contains("api=mtop.sys.newDeviceId")) {
				// Stored as the text true or false, so the list prints as e.g. [true, false].
				mAsked.add(String.valueOf(q.contains("\"new_device\":\"true\"")));
				try {
					// An interrupt or the 5 s timeout both let the answer go out.
					mGate.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				if (!mFail) {
					// The id number is the count of requests so far, so the second request gets
					// dev2.
					body = "{\"api\":\"mtop.sys.newDeviceId\",\"v\":\"*\",\"ret\":[\"SUCCESS::ok\"],"
							+ "\"data\":{\"device_id\":\"dev" + mAsked.size() + "\"}}";
				}
			}
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(b);
			}
		});
		mServer.start();
		SDKConfig.getInstance().setGlobalBaseUrl("http://127.0.0.1:" + mServer.getAddress().getPort() + "/gw");
		SDKConfig.getInstance().setGlobalAppkey("key");
		// TaoSDK.init runs after the base URL and app key already point at this server.
		TaoSDK.init(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		mServer.stop(0);
	}

	@Test
	public void remoteIdIsStoredThenReadLocallyAndClearedForAnotherOne() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		DeviceIDManager m = DeviceIDManager.getInstance();
		// Cleared first, so no id stored by an earlier run can answer locally.
		m.clear(app, "key");

		mGate = new CountDownLatch(1);
		Future<String> first = m.getDeviceID(app, "key");
		// While the first answer is held, a second call returns the same Future, so only one
		// request is sent.
		assertSame(first, m.getDeviceID(app, "key"));
		mGate.countDown();
		assertEquals("dev1", first.get(5, TimeUnit.SECONDS));
		assertEquals("[true]", mAsked.toString());
		assertEquals("dev1", m.getLocalDeviceID(app, "key"));
		// The stored id answers later calls; mAsked still shows a single request.
		assertEquals("dev1", m.getDeviceID(app, "key").get(5, TimeUnit.SECONDS));
		assertEquals(1, mAsked.size());

		// cleared: the server is asked again, this time not as a new device
		m.clear(app, "key");
		assertTrue(m.getLocalDeviceID(app, "key") == null || m.getLocalDeviceID(app, "key").isEmpty());
		assertEquals("dev2", m.getDeviceID(app, "key").get(5, TimeUnit.SECONDS));
		assertEquals("[true, false]", mAsked.toString());

		// a failed answer stores nothing
		m.clear(app, "key");
		mFail = true;
		// With mFail set, the Future yields null, and mAsked shows that a third request was made.
		assertNull(m.getDeviceID(app, "key").get(5, TimeUnit.SECONDS));
		assertEquals(3, mAsked.size());
		assertTrue(m.getLocalDeviceID(app, "key") == null || m.getLocalDeviceID(app, "key").isEmpty());
	}
}
