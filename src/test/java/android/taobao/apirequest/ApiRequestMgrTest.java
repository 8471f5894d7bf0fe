/*
 * Runs the request stack end to end against a TestGateway on 127.0.0.1. Each test builds ApiProxy
 * calls with InDO inputs. It checks both the ApiResult the caller or a Results listener receives
 * and what the gateway recorded. setUp creates a new gateway and tearDown stops it, so gw.queries
 * and gw.count only ever see the current test's requests. Counts from gw.count show how many
 * requests really left the client, which is how caching, retry and lockout are told apart from
 * network calls.
 */
package android.taobao.apirequest;

import static android.taobao.apirequest.TestGateway.name;
import static android.taobao.apirequest.TestGateway.waitFor;
import static org.junit.Assert.*;

import android.taobao.apirequest.TestGateway.InDO;
import android.taobao.apirequest.TestGateway.OutDO;
import android.taobao.apirequest.TestGateway.Results;

import com.alibaba.fastjson.JSON;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystem;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ApiRequestMgrTest {
	private TestGateway gw;

	@Before
	public void setUp() throws Exception {
		gw = new TestGateway();
	}

	@After
	public void tearDown() {
		gw.stop();
	}

	@Test
	public void asyncCallReachesGatewayAndPolicy8AnswersFromCache() throws Exception {
		Results l = new Results();
		// No ApiProperty is passed, so this is a plain network call, and its result is delivered
		// to l.
		new ApiProxy(null).asyncApiCall(new InDO("t.async"), OutDO.class, l);
		// next waits up to 3 s and gives null when nothing arrived, so a missing callback fails on
		// the asserts below.
		ApiResult r = l.next();
		assertTrue(r.isApiSuccess());
		assertEquals("n-t.async", name(r));
		// gw.last picks the index of the newest t.async request, and queries.get gives its decoded
		// parameters; each of the six keys must be present.
		Map<String, String> q = gw.queries.get(gw.last("t.async"));
		for (String k : new String[] { "api", "v", "data", "t", "appKey", "sign" })
			assertNotNull(k, q.get(k));
		// data is the JSON of InDO's data fields, so the default id "7" must appear in it.
		assertEquals("7", JSON.parseObject(q.get("data")).getString("id"));

		// Pass i=0 misses the cache, goes to the gateway and stores the answer under k.async. Pass
		// i=1 is answered from that entry with isCached true. That leaves exactly one t.cached
		// request at the gateway.
		for (int i = 0; i < 2; i++) {
			ApiProperty p = new ApiProperty();
			p.setCacheKey("k.async");
			p.setCachePolicy(ApiProperty.CACHE_POLICY_USE_CACHE);
			new ApiProxy(null).asyncApiCall(new InDO("t.cached"), OutDO.class, l, p);
			r = l.next();
			assertEquals("n-t.cached", name(r));
			assertEquals(i == 1, r.isCached);
		}
		assertEquals(1, gw.count("t.cached"));
	}

	@Test
	public void syncCallAndItsRetry() throws Exception {
		ApiProxy proxy = new ApiProxy(null);
		ApiResult r = proxy.syncApiCall(new InDO("t.sync"), OutDO.class);
		assertTrue(r.isApiSuccess());
		assertEquals("n-t.sync", name(r));
		// The retry reuses the syncApiID of the first result. Its raw bytedata still holds the
		// gateway's body, and the count of 2 shows it was really sent again.
		ApiResult again = proxy.syncRetryApiCall(r.syncApiID);
		assertTrue(again.isSuccess());
		assertTrue(new String(again.bytedata, "UTF-8").contains("n-t.sync"));
		assertEquals(2, gw.count("t.sync"));
	}

	@Test
	public void cancelledCallIsNotHeard() throws Exception {
		final CountDownLatch release = new CountDownLatch(1);
		// The handler blocks until release is counted down, or for 3 s at most, so the cancel
		// below happens while the request is still in flight.
		gw.answer = (ex, q) -> {
			try {
				release.await(3, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			TestGateway.ok(ex, q);
		};
		Results l = new Results();
		ApiProxy proxy = new ApiProxy(null);
		ApiID id = proxy.asyncApiCall(new InDO("t.cancel"), OutDO.class, l);
		// Waits until the gateway has the request before cancelling, so the cancel hits a running
		// call rather than a queued one.
		waitFor(() -> gw.count("t.cancel") == 1);
		assertTrue(proxy.cancelApiCall(id));
		release.countDown();
		// none polls for 300 ms; null means the listener was never called once the held answer
		// went out.
		assertNull(l.none());
	}

	@Test
	public void rateLimitedApiMakesNoRequestForAWhile() throws Exception {
		// Only t.locked gets status 420 with an empty body; every other api is answered normally.
		gw.answer = (ex, q) -> {
			if ("t.locked".equals(q.get("api")))
				TestGateway.send(ex, 420, "");
			else
				TestGateway.ok(ex, q);
		};
		ApiProxy proxy = new ApiProxy(null);
		// The first call reaches the gateway and carries 420 back as resultCode.
		assertEquals(420, proxy.syncApiCall(new InDO("t.locked"), OutDO.class).resultCode);
		// The second call fails without a request: the count stays at 1. The t.free call below
		// shows that only that api is held back.
		ApiResult locked = proxy.syncApiCall(new InDO("t.locked"), OutDO.class);
		assertFalse(locked.isSuccess());
		assertEquals(1, gw.count("t.locked"));
		assertTrue(proxy.syncApiCall(new InDO("t.free"), OutDO.class).isApiSuccess());
	}

	@Test
	public void netSpeedStatCountsEachExchange() throws Exception {
		// totalCount is private, so it is read through reflection on the shared totalRecord.
		Field f = NetSpeedStat.StatRecord.class.getDeclaredField("totalCount");
		f.setAccessible(true);
		NetSpeedStat.StatRecord total = NetSpeedStat.instance().totalRecord;
		int before = f.getInt(total);
		// Each syncConnect is one exchange, so two calls must raise totalCount by exactly 2 over
		// the value read before.
		ApiRequestMgr.getInstance().syncConnect(gw.url("/gw/?api=t.stat"), null);
		ApiRequestMgr.getInstance().syncConnect(gw.url("/gw/?api=t.stat"), null);
		assertEquals(before + 2, f.getInt(total));

		// a connection open across a report is timed from the report on, not from time 0
		NetSpeedStat stat = new NetSpeedStat();
		// The connection starts at time 0 and ends after report(false). The second comma-separated
		// field of speedReport must be below Robolectric's current time.
		stat.onConnStart("u", 0);
		stat.report(false);
		stat.onConnEnd("u", 0, null);
		assertTrue(stat.speedReport(), Long.parseLong(stat.speedReport().split(",")[1]) < ShadowSystem.currentTimeMillis());
	}

	@Test
	public void closedPortReachesListenerAsFailure() throws Exception {
		// Binding to port 0 gets a free port, and closing the socket leaves a port nothing listens
		// on.
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = s.getLocalPort();
		s.close();
		Results l = new Results();
		// This overload takes the URL explicitly, so the call goes to the closed port instead of
		// the gateway's base URL.
		new ApiProxy(null).asyncApiCall("http://127.0.0.1:" + port + "/gw/", new InDO("t.closed"), OutDO.class, l);
		ApiResult r = l.next();
		assertFalse(r.isSuccess());
		// A connection failure still reaches the listener, as a failed result with a non-empty
		// description.
		assertTrue(r.getDescription().length() > 0);
	}

	@Test
	public void apiCacheGroupInvalidationSendsNextCallToNetwork() throws Exception {
		// k.g1 is registered in sub, which sits under root, and k.g2 in root itself.
		ApiCacheGroup root = new ApiCacheGroup("root");
		ApiCacheGroup sub = new ApiCacheGroup("sub");
		root.addApiCacheGroup(sub);
		sub.addApiCache("k.g1");
		root.addApiCache("k.g2");
		// These first two calls fill both cache keys from the network.
		cachedCall("t.g1", "k.g1");
		cachedCall("t.g2", "k.g2");
		assertTrue(cachedCall("t.g1", "k.g1").isCached);
		// Invalidating sub by name through root clears k.g1, so the next t.g1 call goes out again
		// and the count becomes 2.
		root.invalidCacheGroup("sub");
		assertFalse(cachedCall("t.g1", "k.g1").isCached);
		assertEquals(2, gw.count("t.g1"));
		sub.addApiCache("k.g1");
		// invalidAllCache on root reaches both root's key and its sub-group's key. Both next calls
		// are uncached, and t.g2's count also reaches 2.
		root.invalidAllCache();
		assertFalse(cachedCall("t.g1", "k.g1").isCached);
		assertFalse(cachedCall("t.g2", "k.g2").isCached);
		assertEquals(2, gw.count("t.g2"));
	}

	/**
	 * Makes a synchronous USE_CACHE call under the given key and checks the name whether it came
	 * from cache or network. The result is returned so the caller can test isCached.
	 */
	private ApiResult cachedCall(String api, String key) {
		ApiProperty p = new ApiProperty();
		p.setCacheKey(key);
		p.setCachePolicy(ApiProperty.CACHE_POLICY_USE_CACHE);
		ApiResult r = new ApiProxy(null).syncApiCall(null, new InDO(api), OutDO.class, p, null, null);
		assertEquals("n-" + api, name(r));
		return r;
	}
}
