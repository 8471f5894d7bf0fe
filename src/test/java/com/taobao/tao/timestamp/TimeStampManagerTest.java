/*
 * Drives TimeStampManager against a local HttpServer that answers mtop.common.getTimestamp with
 * its own clock plus an hour, or with mT when set, and with failure when mFail is set. The server
 * waits on mGate so a pull can be held in flight, and it counts arrivals and answers. Each test
 * builds a fresh manager whose listener logs "start" and "received <flag>". The tests check forced
 * and repeated pulls, errors on failed or unparsable answers, and cancellation by onStop.
 */
package com.taobao.tao.timestamp;

import static org.junit.Assert.*;

import android.taobao.common.SDKConfig;
import android.taobao.common.TaoSDK;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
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

@RunWith(RobolectricTestRunner.class)
public class TimeStampManagerTest {
	/**
	 * The served time is offset from local time by this much, so a loaded time is easy to tell
	 * apart from System.currentTimeMillis.
	 */
	private static final long HOUR = 3600000L;
	private HttpServer mServer;
	/** t the server answers: its clock plus an hour, or this text when set */
	private volatile String mT;
	/**
	 * When set, the answer carries a FAIL ret with ERR_CODE::NO.
	 */
	private volatile boolean mFail;
	private volatile CountDownLatch mGate = new CountDownLatch(0);
	private final AtomicInteger mArrived = new AtomicInteger();
	private final AtomicInteger mAnswered = new AtomicInteger();
	private final List<String> mEvents = new CopyOnWriteArrayList<String>();

	@Before
	public void setUp() throws Exception {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.setExecutor(Executors.newCachedThreadPool());
		mServer.createContext("/", ex -> {
			// Every request is counted here, so setUp zeroes both counters after the shared
			// manager's warm-up pull.
			mArrived.incrementAndGet();
			try {
				mGate.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			String t = mT != null ? mT : String.valueOf(System.currentTimeMillis() + HOUR);
			String body = "{\"api\":\"mtop.common.getTimestamp\",\"v\":\"*\",\"ret\":["
					+ (mFail ? "\"FAIL::no\",\"ERR_CODE::NO\"" : "\"SUCCESS::ok\"") + "],\"data\":{\"t\":\"" + t + "\"}}";
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(b);
			} catch (Exception e) {
				// the client went away (cancelled)
			}
			mAnswered.incrementAndGet();
		});
		mServer.start();
		SDKConfig.getInstance().setGlobalBaseUrl("http://127.0.0.1:" + mServer.getAddress().getPort() + "/gw");
		TaoSDK.init(RuntimeEnvironment.getApplication());
		// every request's URL asks the shared manager for the time: let it load once so it stays quiet
		TimeStampManager.instance().pullTimeStamp(true);
		await(() -> TimeStampManager.instance().getTimeStampState() == TimeStampManager.TIME_FLAG_LOADED);
		mArrived.set(0);
		mAnswered.set(0);
	}

	@After
	public void tearDown() {
		mServer.stop(0);
	}

	/**
	 * Polls every 10 ms for up to 5 seconds; it does not idle the main looper.
	 */
	private static void await(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	private TimeStampManager manager() {
		TimeStampManager m = new TimeStampManager();
		m.addTimeStampStateListener(new TimeStampStateListener() {
			public void onStart() {
				mEvents.add("start");
			}

			public void onReceived(int flag) {
				mEvents.add("received " + flag);
			}
		});
		return m;
	}

	@Test
	public void loadsServerTimeAndForcedPullReplacesTheRunningOne() throws Exception {
		TimeStampManager m = manager();
		mGate = new CountDownLatch(1);
		// The first unforced pull starts, so it returns true and the state is LOADING until the
		// answer arrives.
		assertTrue(m.pullTimeStamp(false));
		assertEquals(TimeStampManager.TIME_FLAG_LOADING, m.getTimeStampState());
		// An unforced pull is refused while another is loading.
		assertFalse(m.pullTimeStamp(false));
		await(() -> mArrived.get() == 1);
		// A forced pull is accepted while the first is held at the server, and it takes the first
		// one's place.
		assertTrue(m.pullTimeStamp(true));
		mGate.countDown();
		await(() -> m.getTimeStampState() == TimeStampManager.TIME_FLAG_LOADED && mAnswered.get() == 2);
		// Gives a late delivery of the first call time to appear before the events are checked.
		Thread.sleep(100);
		// the cancelled call is never delivered
		assertEquals("[start, start, received 1]", mEvents.toString());
		// The loaded time follows the server: local now plus an hour, within 2 seconds.
		assertEquals(System.currentTimeMillis() + HOUR, m.getCurrentTimeStamp(), 2000);
	}

	@Test
	public void failedOrUnparsableAnswerEndsAtError() throws Exception {
		TimeStampManager m = manager();
		// The server first answers with a FAIL ret, then with SUCCESS but t "soon", which is not a
		// number; each pull ends as received -1.
		mFail = true;
		m.pullTimeStamp(false);
		await(() -> mEvents.size() == 2);
		mFail = false;
		mT = "soon";
		m.pullTimeStamp(false);
		await(() -> mEvents.size() == 4);
		assertEquals("[start, received -1, start, received -1]", mEvents.toString());
		assertEquals(TimeStampManager.TIME_FLAG_ERROR, m.getTimeStampState());
	}

	@Test
	public void onStopCancelsTheRunningPull() throws Exception {
		TimeStampManager m = manager();
		mGate = new CountDownLatch(1);
		m.pullTimeStamp(false);
		await(() -> mArrived.get() == 1);
		// Stops the pull while the server holds it; the answer that follows must not be delivered.
		m.onStop();
		mGate.countDown();
		await(() -> mAnswered.get() == 1);
		Thread.sleep(100);
		assertEquals("[start]", mEvents.toString());
		// the cancelled pull counts as not started: the next unforced call pulls again
		assertEquals(TimeStampManager.TIME_FLAG_ERROR, m.getTimeStampState());
		// The gate is open by now, so this new pull loads.
		m.onCreated();
		await(() -> m.getTimeStampState() == TimeStampManager.TIME_FLAG_LOADED);
	}
}
