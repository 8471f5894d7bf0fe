/*
 * Covers two request modes against a TestGateway. In fetch-later, the gateway answers with taskId,
 * async and timeout headers and no body. The call then waits until AsyncMtopTaskMgr.onPushMessage
 * names that task, and is resent with those headers. In batching, CombineApiProxy sends several
 * ApiProxy calls as one request to bigPipe.do. After a failed batch it switches to one request per
 * api. tearDown resets that static downgrade flag so other tests batch again.
 */
package android.taobao.apirequest;

import static android.taobao.apirequest.TestGateway.name;
import static android.taobao.apirequest.TestGateway.waitFor;
import static org.junit.Assert.*;

import android.taobao.apirequest.TestGateway.InDO;
import android.taobao.apirequest.TestGateway.OutDO;
import android.taobao.apirequest.TestGateway.Results;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FetchLaterBatchTest {
	private TestGateway gw;

	@Before
	public void setUp() throws Exception {
		gw = new TestGateway();
	}

	@After
	public void tearDown() {
		CombineApiProxy.setmDowngrade(false);
		gw.stop();
	}

	@Test
	public void fetchLaterWaitsForPushThenRetriesOnceOrIsCancelled() throws Exception {
		final AtomicInteger tasks = new AtomicInteger();
		// Gets fetch-later replies: the first t.later request (no taskId header yet) and the first
		// two requests of any t.twice api. gw.count already includes the request being answered,
		// so count <= 2 means its first or second request. Task numbers run across the whole test:
		// task1, task2, and so on.
		gw.answer = (ex, q) -> {
			String api = q.get("api");
			if (ex.getRequestHeaders().getFirst("taskId") == null && "t.later".equals(api)
					|| api.startsWith("t.twice") && gw.count(api) <= 2) {
				ex.getResponseHeaders().set("taskId", "task" + tasks.incrementAndGet());
				ex.getResponseHeaders().set("async", "true");
				ex.getResponseHeaders().set("timeout", "30");
				TestGateway.send(ex, 200, "");
			} else {
				TestGateway.ok(ex, q);
			}
		};
		Results l = new Results();
		ApiProxy proxy = new ApiProxy(null);
		ApiID id = proxy.asyncApiCall(new InDO("t.later"), OutDO.class, l);
		// The taskId appears on id once the fetch-later reply is read, and the listener hears
		// nothing before the push.
		waitFor(() -> id.getTaskId() != null);
		assertNull(l.none());
		// The push names the task, so the parked call is resent and its normal answer reaches the
		// listener.
		AsyncMtopTaskMgr.getInstance().onPushMessage("{\"taskId\":\"" + id.getTaskId() + "\"}");
		assertEquals("n-t.later", name(l.next()));
		int retry = gw.last("t.later");
		// The resent request carries the task's id and async=true as request headers.
		assertEquals(id.getTaskId(), gw.headers.get(retry).getFirst("taskId"));
		assertEquals("true", gw.headers.get(retry).getFirst("async"));
		assertNull(l.none());

		ApiID id2 = proxy.asyncApiCall(new InDO("t.later"), OutDO.class, l);
		waitFor(() -> id2.getTaskId() != null);
		// id2 is parked on task2. Cancelling it gives the listener resultCode -1, and its later
		// push sends nothing. The count is 3: task1's request, its retry and id2's request.
		proxy.cancelApiCall(id2);
		assertEquals(-1, l.next().resultCode);
		AsyncMtopTaskMgr.getInstance().onPushMessage("{\"taskId\":\"" + id2.getTaskId() + "\"}");
		assertNull(l.none());
		assertEquals(3, gw.count("t.later"));

		// the sync form waits through the fetch-later answer and returns the retried, parsed result
		MTOPConnectorHelper helper = new MTOPConnectorHelper(OutDO.class);
		helper.setInputObj(new InDO("t.later"));
		final Object[] sync = new Object[1];
		// The sync form blocks, so it runs on its own thread. Its request is the fourth t.later
		// request and gets task3, and the push is repeated each poll until the thread ends.
		Thread t = new Thread(() -> sync[0] = ApiRequestMgr.getInstance().syncConnectSuportFetchLater(helper, null));
		t.start();
		waitFor(() -> gw.count("t.later") == 4);
		waitFor(() -> {
			AsyncMtopTaskMgr.getInstance().onPushMessage("{\"taskId\":\"task3\"}");
			return !t.isAlive();
		});
		assertEquals("n-t.later", name((ApiResult) sync[0]));
		assertEquals("task3", gw.headers.get(gw.last("t.later")).getFirst("taskId"));

		// a retry answered fetch-later again is cancelled in its second wait: no data, no further request
		ApiID id3 = proxy.asyncApiCall(new InDO("t.twice"), OutDO.class, l);
		waitFor(() -> id3.getTaskId() != null);
		String first = id3.getTaskId();
		waitFor(() -> {
			AsyncMtopTaskMgr.getInstance().onPushMessage("{\"taskId\":\"" + first + "\"}");
			return !first.equals(id3.getTaskId());
		});
		assertTrue(proxy.cancelApiCall(id3));
		ApiResult r = l.next();
		// The cancelled call gives either nothing within 3 s or resultCode -1. Its second push
		// makes no third request.
		assertTrue(r == null || r.resultCode == -1);
		AsyncMtopTaskMgr.getInstance().onPushMessage("{\"taskId\":\"" + id3.getTaskId() + "\"}");
		assertNull(l.none());
		assertEquals(2, gw.count("t.twice"));

		// not cancelled, the retry's own fetch-later answer is retried again on its push
		ApiID id4 = proxy.asyncApiCall(new InDO("t.twice.ok"), OutDO.class, l);
		waitFor(() -> id4.getTaskId() != null);
		String t1 = id4.getTaskId();
		waitFor(() -> {
			AsyncMtopTaskMgr.getInstance().onPushMessage("{\"taskId\":\"" + t1 + "\"}");
			return !t1.equals(id4.getTaskId());
		});
		String t2 = id4.getTaskId();
		waitFor(() -> {
			AsyncMtopTaskMgr.getInstance().onPushMessage("{\"taskId\":\"" + t2 + "\"}");
			return gw.count("t.twice.ok") == 3;
		});
		assertEquals("n-t.twice.ok", name(l.next()));
	}

	@Test
	public void batchCallsOnceThenDowngradesAfterFailureAndCancels() throws Exception {
		// One-element arrays let the handler read values the test changes later. The latch starts
		// at 0, so single-api requests are not held at first.
		final int[] batchCode = { 200 };
		final CountDownLatch[] hold = { new CountDownLatch(0) };
		gw.answer = (ex, q) -> {
			// A batch request names its calls in the apis parameter as a JSON array. The answer is
			// one packet per api, each on its own line.
			if (q.get("path").endsWith("bigPipe.do")) {
				StringBuilder sb = new StringBuilder();
				for (Object o : JSON.parseArray(q.get("apis")))
					sb.append(TestGateway.packet(((JSONObject) o).getString("api"))).append('\n');
				TestGateway.send(ex, batchCode[0], sb.toString());
				return;
			}
			try {
				hold[0].await(3, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			TestGateway.ok(ex, q);
		};
		// Points batch requests at the gateway's bigPipe.do path.
		CombineApiProxy.setDefaultUrl(gw.url("/rest/bigPipe.do"));
		Results a = new Results();
		Results b = new Results();
		CombineApiProxy combine = new CombineApiProxy();
		assertTrue(combine.addProxy(new ApiProxy(new InDO("t.batch.a"), OutDO.class, a)));
		assertTrue(combine.addProxy(new ApiProxy(new InDO("t.batch.b"), OutDO.class, b)));
		combine.asyncApiCall();
		assertEquals("n-t.batch.a", name(a.next()));
		assertEquals("n-t.batch.b", name(b.next()));
		// Apart from mtop.common.getTimestamp requests, only the single batch request reached the
		// gateway.
		assertEquals(1, gw.queries.size() - gw.count("mtop.common.getTimestamp"));
		JSONArray apis = null;
		for (Map<String, String> q : gw.queries)
			if (q.get("apis") != null)
				apis = JSON.parseArray(q.get("apis"));
		// Each of the two batched entries carries its own sign.
		assertEquals(2, apis.size());
		for (int i = 0; i < 2; i++)
			assertNotNull(apis.getJSONObject(i).getString("sign"));

		// Status 500 fails the whole batch, and each listener receives a failed result.
		batchCode[0] = 500;
		combine.asyncApiCall();
		assertFalse(a.next().isSuccess());
		assertFalse(b.next().isSuccess());
		// the listeners hear the failure before the downgrade is noted
		Field downgrade = CombineApiProxy.class.getDeclaredField("mDowngrade");
		downgrade.setAccessible(true);
		waitFor(() -> {
			try {
				return downgrade.getBoolean(null);
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});
		// While downgraded, each api is sent on its own. The counts of 1 show no earlier single
		// requests were made for them.
		combine.asyncApiCall();
		assertEquals("n-t.batch.a", name(a.next()));
		assertEquals("n-t.batch.b", name(b.next()));
		assertEquals(1, gw.count("t.batch.a"));
		assertEquals(1, gw.count("t.batch.b"));

		// The latch now holds single requests open. The combined ApiID is cancelled while both are
		// in flight, and neither listener hears anything afterwards.
		hold[0] = new CountDownLatch(1);
		ApiID id = combine.asyncApiCall();
		waitFor(() -> gw.count("t.batch.a") == 2 && gw.count("t.batch.b") == 2);
		assertTrue(combine.cancelApiCall(id));
		hold[0].countDown();
		assertNull(a.none());
		assertNull(b.none());
	}
}
