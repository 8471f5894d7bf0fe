/*
 * Runs an ApiProxy call with m_bTop set against a local server at /router/rest. The server keeps
 * each request's decoded and raw query. It answers user.get with a user_get_response body and any
 * other method with an error_response. The test checks the parsed success result, the parameters
 * the request carried, and how an error_response becomes errCode and errDescription.
 */
package android.taobao.apirequest.top;

import static org.junit.Assert.*;

import android.net.Uri;
import android.taobao.apirequest.ApiProperty;
import android.taobao.apirequest.ApiProxy;
import android.taobao.apirequest.ApiResult;
import android.taobao.apirequest.MultiTaskAsyncDataListener;
import android.taobao.common.SDKConfig;
import android.taobao.common.TaoSDK;
import android.taobao.util.Base64;
import android.taobao.util.PhoneInfo;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.internal.DoNotInstrument;

@RunWith(RobolectricTestRunner.class)
public class TopCallTest {
	// kept plain: an instrumented class (this package) gets Robolectric's public __robo_data__ field
	@DoNotInstrument
	public static class UserGet {
		public String method;
		public String v = "2.0";
		public String nick = "tom & jerry+1";
	}

	/**
	 * The field is named like the answer's JSON key, so the user_get_response object maps onto it.
	 */
	public static class UserGetResponse extends TopBaseOutDo {
		public Map<String, Object> user_get_response;
	}

	private HttpServer mServer;
	private String mBase;
	private final List<String> mQueries = new CopyOnWriteArrayList<String>();
	private final List<String> mRawQueries = new CopyOnWriteArrayList<String>();

	@Before
	public void setUp() throws Exception {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/router/rest", ex -> {
			String q = ex.getRequestURI().getQuery();
			mQueries.add(q);
			mRawQueries.add(ex.getRequestURI().getRawQuery());
			// Matching "method=user.get&" with its '&' means only that exact method value gets the
			// success body.
			String body = q.contains("method=user.get&")
					? "{\"user_get_response\":{\"nick\":\"tom\"}}"
					: "{\"error_response\":{\"code\":22,\"msg\":\"Invalid method\"}}";
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(b);
			}
		});
		mServer.start();
		// The base URL ends with '?', and the request's parameters are appended to it.
		mBase = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/router/rest?";
		SDKConfig.getInstance().setGlobalAppkey("key");
		SDKConfig.getInstance().setGlobalAppSecret("secret");
		TaoSDK.init(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		mServer.stop(0);
	}

	/**
	 * Uses a fresh queue per call and waits up to 5 s; a missing callback fails through
	 * assertNotNull.
	 */
	private ApiResult call(String method) throws Exception {
		final BlockingQueue<ApiResult> results = new LinkedBlockingQueue<ApiResult>();
		UserGet in = new UserGet();
		in.method = method;
		ApiProperty p = new ApiProperty();
		p.m_bTop = true;
		new ApiProxy(null).asyncApiCall(mBase, in, UserGetResponse.class, new MultiTaskAsyncDataListener() {
			public void onProgress(Object ctx, String desc, int size, int total) {
			}

			public void onDataArrive(Object ctx, ApiResult res) {
				results.add(res);
			}
		}, p, null);
		ApiResult res = results.poll(5, TimeUnit.SECONDS);
		assertNotNull(res);
		return res;
	}

	@Test
	public void topAnswerIsSuccessAndErrorResponseGivesCodeAndMsg() throws Exception {
		ApiResult ok = call("user.get");
		assertTrue(ok.isApiSuccess());
		assertEquals("tom", ((UserGetResponse) ok.data).user_get_response.get("nick"));
		String q = mQueries.get(0);
		// The request must carry method, version, the nick field, app_key, a timestamp, and imei
		// and imsi as Base64 of the device values.
		for (String part : new String[] { "method=user.get&", "v=2.0", "nick=tom", "app_key=key", "timestamp=",
				"imei=" + new String(Base64.encodeBase64(PhoneInfo.getImei(RuntimeEnvironment.getApplication()).getBytes())),
				"imsi=" + new String(Base64.encodeBase64(PhoneInfo.getImsi(RuntimeEnvironment.getApplication()).getBytes())) }) {
			assertTrue(q, q.contains(part));
		}
		// sign must come first in the query, as 32 upper-case hex characters.
		assertTrue(q, q.matches("sign=[0-9A-F]{32}&.*"));
		// a value with '&', '+' and spaces reaches the server whole
		String raw = mRawQueries.get(0);
		// Takes the raw nick value up to the next '&' and decodes it. Only when '&', '+' and the
		// spaces were escaped does this give back the whole "tom & jerry+1"; an unescaped '&'
		// would cut it to "tom ".
		assertEquals("tom & jerry+1", Uri.decode(raw.substring(raw.indexOf("&nick=") + 6).split("&")[0]));

		ApiResult err = call("api.nothing");
		assertFalse(err.isSuccess());
		// The error_response code 22 arrives as the string "22", and its msg as errDescription.
		assertEquals("22", err.errCode);
		assertEquals("Invalid method", err.errDescription);
	}
}
