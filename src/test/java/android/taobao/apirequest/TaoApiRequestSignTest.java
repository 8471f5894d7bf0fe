/*
 * Checks how TaoApiRequest signs a URL it builds. With no app secret, the ISign callback supplies
 * the sign. With a secret, the sign is TaoApiSign over the parameters plus appSecret, and
 * appSecret itself is left out of the URL. With neither, no sign is added. setUp sets key1 and no
 * secret, and tearDown clears the static ISign.
 */
package android.taobao.apirequest;

import static org.junit.Assert.*;

import android.content.ContextWrapper;
import android.taobao.common.SDKConfig;
import android.taobao.common.TaoSDK;
import android.taobao.util.TaoApiSign;

import com.taobao.securityjni.SecBody;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TaoApiRequestSignTest {

	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		// signing reads the server time, whose pull goes to the base URL; this server answers 404
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
		SDKConfig.getInstance().setGlobalBaseUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/gw");
		TaoSDK.init(RuntimeEnvironment.getApplication());
		SDKConfig.getInstance().setGlobalAppkey("key1");
		SDKConfig.getInstance().setGlobalAppSecret(null);
	}

	@After
	public void tearDown() {
		server.stop(0);
		TaoApiRequest.setISign(null);
	}

	/**
	 * Splits the text after '?' on '&' and URL-decodes each key and value as UTF-8. A pair without
	 * '=' makes substring throw. ReflectUtilTest reuses it.
	 */
	static HashMap<String, String> query(String url) throws Exception {
		HashMap<String, String> m = new HashMap<String, String>();
		for (String kv : url.substring(url.indexOf('?') + 1).split("&")) {
			int i = kv.indexOf('=');
			m.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
		}
		return m;
	}

	private HashMap<String, String> buildUrl(boolean machineCheck) throws Exception {
		TaoApiRequest r = new TaoApiRequest();
		r.addParams("api", "a.b");
		r.addParams("v", "1.0");
		r.addDataParam("q", "x y");
		// machineCheck true adds a wua parameter, and false leaves it out, as the first and second
		// tests assert.
		String url = r.generalRequestUrl(machineCheck, "http://127.0.0.1/gw", true, null);
		assertTrue(url.startsWith("http://127.0.0.1/gw?"));
		return query(url);
	}

	@Test
	public void signFromISignWhenNoSecret() throws Exception {
		TaoApiRequest.setISign(p -> "S-" + p.get("api") + "-" + p.get("appKey"));
		HashMap<String, String> q = buildUrl(false);
		assertEquals("S-a.b-key1", q.get("sign"));
		// data is the JSON of the data parameters, with the space decoded back.
		assertEquals("{\"q\":\"x y\"}", q.get("data"));
		assertNotNull(q.get("t"));
		assertFalse(q.containsKey("wua"));
	}

	@Test
	public void appSecretSignWinsAndStaysOutOfUrl() throws Exception {
		SDKConfig.getInstance().setGlobalAppSecret("sec");
		TaoApiRequest.setISign(p -> "custom");
		HashMap<String, String> q = buildUrl(true);
		assertFalse(q.containsKey("appSecret"));
		String sign = q.remove("sign");
		String wua = q.get("wua");
		// wua comes from SecBody over the request time
		assertEquals(new SecBody((ContextWrapper) RuntimeEnvironment.getApplication()).getSecBodyData(q.get("t")), wua);
		// appSecret is put back into the map the sign was removed from. TaoApiSign over that full
		// map must then equal the sign in the URL, showing the secret was signed over but not
		// sent.
		q.put("appSecret", "sec");
		assertEquals(TaoApiSign.getSign(q), sign);
	}

	@Test
	public void noSignerGivesNoSign() throws Exception {
		assertFalse(buildUrl(false).containsKey("sign"));
	}
}
