/*
 * Serves a five-item list over HTTP on a loopback port and points the SDK's global base URL at it,
 * so the data-logic tests run a real request cycle. The handler reads page, pageSize and
 * startIndex from the decoded query and builds the gateway JSON. It also reads the fields fail,
 * version and gate, which tests change between calls. helper() gives a connector that sends ListIn
 * and parses ListOut, and await is the shared wait loop. Tests call stop() so the port is
 * released.
 */
package android.taobao.datalogic;

import android.app.Application;
import android.taobao.apirequest.BaseOutDo;
import android.taobao.apirequest.MTOPListConnectorHelper;
import android.taobao.common.SDKConfig;
import android.taobao.common.TaoSDK;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.shadows.ShadowLooper;

/** Local gateway answering the list API test.list: items {"id":"1"}..{"id":"total"}, by page or start index. */
class ListServer {
	/**
	 * Request object whose API_NAME and VERSION name test.list, the API the handler counts.
	 */
	public static class ListIn {
		public String API_NAME = "test.list";
		public String VERSION = "1.0";
	}

	public static class Item implements Serializable {
		public String id;
	}

	public static class ListData {
		public List<Item> list;
		public int num;
	}

	/**
	 * Answer type; getData hands back the parsed data part, which holds the item list and num.
	 */
	public static class ListOut extends BaseOutDo {
		public ListData data;

		@Override
		public Object getData() {
			return data;
		}
	}

	final AtomicInteger requests = new AtomicInteger();
	/**
	 * When set, answers carry the FAIL_BIZ_NO_LIST ret and an empty data object.
	 */
	volatile boolean fail;
	/** appended to each item id, so that new rows can be told from old ones */
	volatile String version = "";
	/** when set, answers wait for it */
	volatile CountDownLatch gate;
	private final HttpServer server;

	ListServer(Application app) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// The decoded query is matched by num, whose pattern accepts both page=3 and
			// "page":"3".
			String q = URLDecoder.decode(ex.getRequestURI().getRawQuery(), "UTF-8");
			// other calls of the SDK (device id, server time) are not counted
			if (q.contains("api=test.list")) {
				requests.incrementAndGet();
			}
			// The gate is read once into a local, so a test that swaps the field mid-request does
			// not change which latch this answer waits on. If the wait times out after 5 s, the
			// answer is sent anyway.
			CountDownLatch g = gate;
			try {
				if (g != null) {
					g.await(5, TimeUnit.SECONDS);
				}
			} catch (InterruptedException e) {
				return;
			}
			// Defaults are 20 items a page and page 0; page 0 means no page number was given.
			int size = num(q, "pageSize", 20), page = num(q, "page", 0);
			// A page number above 0 wins: page 3 with size 2 starts at 4. Otherwise startIndex
			// sets the start, which serves the index-based builder.
			int start = page > 0 ? (page - 1) * size : num(q, "startIndex", 0);
			StringBuilder items = new StringBuilder();
			// Items run from start+1 to start+size, capped at 5: start 4 with size 2 gives only
			// item 5, with version appended to its id.
			for (int i = start + 1; i <= Math.min(start + size, 5); i++) {
				items.append(items.length() > 0 ? "," : "").append("{\"id\":\"" + i + version + "\"}");
			}
			// num is 5 whatever page is asked, and a failing answer carries no list at all.
			String body = "{\"api\":\"test.list\",\"v\":\"1.0\",\"ret\":[\""
					+ (fail ? "FAIL_BIZ_NO_LIST::no list\"],\"data\":{}}"
							: "SUCCESS::ok\"],\"data\":{\"list\":[" + items + "],\"num\":5}}");
			byte[] b = body.getBytes("UTF-8");
			ex.sendResponseHeaders(200, b.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(b);
			}
		});
		// A cached pool lets one gated answer wait while other requests, such as the SDK's own
		// calls, are still served.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		// The SDK is set up only after the server has started, so the base URL holds the bound
		// port.
		TaoSDK.init(app);
		SDKConfig.getInstance().setGlobalAppkey("testkey");
		SDKConfig.getInstance().setGlobalAppSecret("testsecret");
		SDKConfig.getInstance().setGlobalBaseUrl(url());
	}

	private static int num(String q, String key, int def) {
		// \b stops a match inside a longer name that ends in the key. Requiring ":" or "=" after
		// an optional quote keeps "page" from matching "pageSize".
		Matcher m = Pattern.compile("\\b" + key + "\"?[:=]\"?(\\d+)").matcher(q);
		return m.find() ? Integer.parseInt(m.group(1)) : def;
	}

	String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/gw/";
	}

	MTOPListConnectorHelper helper() {
		// Connector that sends ListIn to this server and parses the answers into ListOut.
		MTOPListConnectorHelper h = new MTOPListConnectorHelper(ListOut.class, url());
		h.setInputObj(new ListIn());
		return h;
	}

	void stop() {
		server.stop(0);
	}

	/** Runs main-thread work until c holds (5 s at most). */
	static void await(BooleanSupplier c) throws InterruptedException {
		// counted, as Robolectric's clock stands still
		for (int i = 0; i < 500; i++) {
			// The main looper is idled before each test of the condition, so posted results are
			// applied first.
			ShadowLooper.idleMainLooper();
			if (c.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}
}
