/*
 * Runs RemoteBusinessExt requests end to end against a local HttpServer that echoes the request's
 * word and answers failure for "bad". The server handler waits on mGate so a test can hold a
 * request in flight, and it counts arrivals and answers. The listener logs each result with its
 * context, value and thread into mEvents. Tests check status, retry, cancel, destroy and
 * unsynchronized delivery.
 */
package com.taobao.business;

import static org.junit.Assert.*;

import android.app.Application;
import android.os.Looper;
import android.taobao.apirequest.ApiID;
import android.taobao.apirequest.ApiResult;
import android.taobao.apirequest.BaseOutDo;
import android.taobao.common.SDKConfig;
import android.taobao.common.TaoSDK;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RemoteBusinessExtTest {
	/**
	 * Its public fields make up the request; the server finds the API name and the "word":"..."
	 * JSON pair in the decoded query.
	 */
	public static class EchoRequest {
		public String API_NAME = "mtop.test.echo";
		public String VERSION = "1.0";
		public String word;
	}

	public static class EchoData {
		private String word;

		public String getWord() {
			return word;
		}

		public void setWord(String word) {
			this.word = word;
		}
	}

	public static class EchoResponse extends BaseOutDo {
		private EchoData data;

		public Object getData() {
			return data;
		}

		public void setData(EchoData data) {
			this.data = data;
		}
	}

	static class EchoBusiness extends RemoteBusinessExt {
		EchoBusiness(Application app) {
			super(app);
		}

		ApiID echo(String word) {
			EchoRequest r = new EchoRequest();
			r.word = word;
			// The word also serves as the request context handed back to the listener, so events
			// read "ok hi hi ..."; 1 is the request type.
			return startRequest(word, 1, r, EchoResponse.class);
		}
	}

	private HttpServer mServer;
	/**
	 * A count of 0 lets the server answer at once; a test swaps in a count of 1 to hold requests
	 * until countDown.
	 */
	private volatile CountDownLatch mGate = new CountDownLatch(0);
	private final AtomicInteger mArrived = new AtomicInteger();
	private final AtomicInteger mAnswered = new AtomicInteger();
	private final List<String> mEvents = new CopyOnWriteArrayList<String>();
	private EchoBusiness mBusiness;

	@Before
	public void setUp() throws Exception {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.setExecutor(Executors.newCachedThreadPool());
		mServer.createContext("/", ex -> {
			String q = URLDecoder.decode(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
			// Captures the value of "word":"..."; when the query has no such pair, replaceAll
			// leaves the whole query as the word.
			String word = q.replaceAll(".*\"word\":\"(\\w*)\".*", "$1");
			// Only echo calls are counted; other requests to the same server are answered but not
			// counted.
			if (q.contains("mtop.test.echo")) {
				mArrived.incrementAndGet();
			}
			try {
				mGate.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			// "bad" gets a FAIL entry plus ERR_CODE::BAD, which the listener sees as errCode BAD;
			// any other word gets SUCCESS.
			String ret = word.equals("bad") ? "\"FAIL::bad word\",\"ERR_CODE::BAD\"" : "\"SUCCESS::ok\"";
			byte[] b = ("{\"api\":\"mtop.test.echo\",\"v\":\"1.0\",\"ret\":[" + ret + "],\"data\":{\"word\":\"" + word + "\"}}")
					.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(b);
			} catch (Exception e) {
				// the client went away (cancelled)
			}
			if (q.contains("mtop.test.echo")) {
				mAnswered.incrementAndGet();
			}
		});
		mServer.start();
		SDKConfig.getInstance().setGlobalBaseUrl("http://127.0.0.1:" + mServer.getAddress().getPort() + "/gw");
		TaoSDK.init(RuntimeEnvironment.getApplication());
		mBusiness = new EchoBusiness(RuntimeEnvironment.getApplication());
		mBusiness.setRemoteBusinessRequestListener(new IRemoteBusinessRequestListener() {
			public void onSuccess(BaseRemoteBusiness b, Object ctx, int type, Object result) {
				mEvents.add("ok " + ctx + " " + ((EchoData) ((EchoResponse) result).getData()).getWord() + " " + onMain());
			}

			public void onError(BaseRemoteBusiness b, Object ctx, int type, ApiID id, ApiResult res) {
				mEvents.add("error " + ctx + " " + res.errCode + " " + onMain());
			}
		});
	}

	@After
	public void tearDown() {
		mServer.stop(0);
	}

	private static boolean onMain() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	private static void await(Callable<Boolean> done) throws Exception {
		// Polls every 10 ms for up to 5 seconds, idling the main looper each round so results
		// posted to the main thread are delivered.
		long end = System.currentTimeMillis() + 5000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	public void resultsReachTheListenerOnTheMainThreadAndRetrySendsAgain() throws Exception {
		ApiID ok = mBusiness.echo("hi");
		assertEquals(BaseRemoteBusiness.RequestStatus.REQUESTING, mBusiness.getRequestStatus(ok));
		await(() -> mEvents.size() == 1);
		assertEquals("ok hi hi true", mEvents.get(0));
		assertEquals(BaseRemoteBusiness.RequestStatus.FINISHED, mBusiness.getRequestStatus(ok));

		ApiID bad = mBusiness.echo("bad");
		await(() -> mEvents.size() == 2);
		// The failed request is sent again under the same ApiID, which gives a third server answer
		// and a second error event.
		mBusiness.retryRequest(bad);
		assertEquals(BaseRemoteBusiness.RequestStatus.REQUESTING, mBusiness.getRequestStatus(bad));
		await(() -> mEvents.size() == 3);
		assertEquals("[ok hi hi true, error bad BAD true, error bad BAD true]", mEvents.toString());
		assertEquals(3, mAnswered.get());
	}

	@Test
	public void cancelAndDestroyStopDelivery() throws Exception {
		// Holds each echo at the server until countDown, so cancel and destroy act while the
		// request is still in flight.
		mGate = new CountDownLatch(1);
		ApiID cancelled = mBusiness.echo("a");
		await(() -> mArrived.get() == 1);
		// Cancel sets FINISHED at once, even though the server still holds the request.
		mBusiness.cancelRequest(cancelled);
		assertEquals(BaseRemoteBusiness.RequestStatus.FINISHED, mBusiness.getRequestStatus(cancelled));
		mBusiness.echo("b");
		await(() -> mArrived.get() == 2);
		mBusiness.destroy();
		assertTrue(mBusiness.mApiProxyMap.isEmpty() && mBusiness.mRequestStatusMap.isEmpty());
		assertNull(mBusiness.mHandler);
		// Both held requests are now answered. The sleep and the idle give a stray result time to
		// reach the listener, and none may arrive.
		mGate.countDown();
		await(() -> mAnswered.get() == 2);
		Thread.sleep(100);
		ShadowLooper.idleMainLooper();
		assertTrue(mEvents.isEmpty());
	}

	@Test
	public void withoutSynchronizationResultsComeOnTheDeliveringThread() throws Exception {
		// Without synchronization the listener runs on the delivering thread, so this loop needs
		// no looper idling and onMain is false.
		mBusiness.setSynchronization(false);
		mBusiness.echo("hi");
		long end = System.currentTimeMillis() + 5000;
		while (mEvents.isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertEquals("[ok hi hi false]", mEvents.toString());
	}
}
