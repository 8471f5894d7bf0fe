/*
 * Local HTTP server for the request tests. Each request's decoded query, with its path under the
 * key "path", goes into queries, and its headers into headers, in arrival order. The request is
 * then answered by the replaceable answer callback. The constructor also sets app key, secret and
 * base URL on SDKConfig and calls TaoSDK.init, so creating a gateway prepares the client for it.
 */
package android.taobao.apirequest;

import android.taobao.common.SDKConfig;
import android.taobao.common.TaoSDK;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Test gateway on 127.0.0.1: records each request (query + "path") and answers through {@link #answer}. */
class TestGateway {
	/**
	 * An IOException from an answer is caught in the handler, and the exchange is still closed.
	 */
	interface Answer {
		void answer(HttpExchange ex, Map<String, String> q) throws IOException;
	}

	/**
	 * Copy-on-write lists, because handler threads append while the test thread reads and counts.
	 */
	final List<Map<String, String>> queries = new CopyOnWriteArrayList<Map<String, String>>();
	final List<Headers> headers = new CopyOnWriteArrayList<Headers>();
	/**
	 * volatile because tests replace the callback on their thread while handler threads call it.
	 */
	volatile Answer answer = TestGateway::ok;
	private final HttpServer server;

	TestGateway() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool, so an answer held on a latch does not keep later requests from being
		// answered.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", ex -> {
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			// path shares the map with query parameters, so a query parameter named path would be
			// overwritten by it.
			q.put("path", ex.getRequestURI().getPath());
			headers.add(ex.getRequestHeaders());
			queries.add(q);
			try {
				answer.answer(ex, q);
			} catch (IOException e) {
				// the client went away
			} finally {
				ex.close();
			}
		});
		server.start();
		SDKConfig.getInstance().setGlobalAppkey("testKey");
		SDKConfig.getInstance().setGlobalAppSecret("testSecret");
		// Set after start so url knows the bound port. Clients without an explicit URL then reach
		// this gateway.
		SDKConfig.getInstance().setGlobalBaseUrl(url("/gw/"));
		TaoSDK.init(RuntimeEnvironment.getApplication());
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	void stop() {
		server.stop(0);
	}

	/** requests naming this api */
	int count(String api) {
		// Scans every recorded request, so a count made inside an answer includes the request
		// being answered.
		int n = 0;
		for (Map<String, String> q : queries)
			if (api.equals(q.get("api")))
				n++;
		return n;
	}

	/** index of the last request naming this api, -1 when none */
	int last(String api) {
		for (int i = queries.size() - 1; i >= 0; i--)
			if (api.equals(queries.get(i).get("api")))
				return i;
		return -1;
	}

	static String packet(String api) {
		// getTimestamp is answered with the current time in "t". Every other api gets name "n-" +
		// api, which name() reads back from the result.
		String data = "mtop.common.getTimestamp".equals(api) ? "{\"t\":\"" + System.currentTimeMillis() + "\"}"
				: "{\"name\":\"n-" + api + "\"}";
		return "{\"api\":\"" + api + "\",\"v\":\"1.0\",\"ret\":[\"SUCCESS::ok\"],\"data\":" + data + "}";
	}

	static void ok(HttpExchange ex, Map<String, String> q) throws IOException {
		send(ex, 200, packet(q.get("api")));
	}

	static void send(HttpExchange ex, int code, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		// A length of -1 tells HttpServer there is no response body, and an empty body must use it
		// because 0 would mean chunked.
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		OutputStream os = ex.getResponseBody();
		os.write(b);
		os.close();
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		// A null raw query gives an empty map. Pairs without '=' or with an empty key (i <= 0) are
		// dropped.
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0)
					q.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return q;
	}

	static void waitFor(BooleanSupplier cond) throws InterruptedException {
		// counted, not timed: System's clock is Robolectric's paused one in android.* classes
		for (int i = 0; !cond.getAsBoolean(); i++) {
			// 300 rounds of 10 ms sleeps give about 3 s before failing.
			if (i > 300)
				throw new AssertionError("timed out");
			Thread.sleep(10);
		}
	}

	static String name(ApiResult r) {
		// Throws if the result has no OutDO data or its data is not OutData, so only successful
		// parsed results can be named.
		return ((OutData) ((OutDO) r.data).getData()).getName();
	}

	/**
	 * The upper-case fields carry the api name, version and flags. id is the one data field, "7"
	 * by default.
	 */
	public static class InDO {
		public String API_NAME;
		public String VERSION = "1.0";
		public boolean NEED_ECODE = false;
		public boolean NEED_SESSION = false;
		public String id = "7";

		public InDO(String api) {
			API_NAME = api;
		}
	}

	public static class OutData {
		private String name;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	/**
	 * The parsed data object is handed out through the getData override.
	 */
	public static class OutDO extends BaseOutDo {
		private OutData data;

		@Override
		public Object getData() {
			return data;
		}

		public void setData(OutData data) {
			this.data = data;
		}
	}

	/** an ApiProxy listener keeping what arrives */
	static class Results implements MultiTaskAsyncDataListener {
		final BlockingQueue<ApiResult> q = new LinkedBlockingQueue<ApiResult>();

		@Override
		public void onProgress(Object context, String desc, int size, int total) {
		}

		@Override
		public void onDataArrive(Object context, ApiResult res) {
			q.add(res);
		}

		/**
		 * next waits 3 s for a result. none waits 300 ms, and tests expect its null to mean
		 * nothing arrived.
		 */
		ApiResult next() throws InterruptedException {
			return q.poll(3, TimeUnit.SECONDS);
		}

		ApiResult none() throws InterruptedException {
			return q.poll(300, TimeUnit.MILLISECONDS);
		}
	}
}
