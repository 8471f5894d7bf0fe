/*
 * Checks that TopApiRequest falls back to signing with the app secret when the ISign callback
 * returns an empty string. The URL's sign must equal TaoToolBox.sign over the other parameters
 * with the secret, and a "sign failed" record must reach TBS. tearDown clears the static ISign.
 */
package android.taobao.apirequest.top;

import static org.junit.Assert.*;

import android.net.Uri;
import android.taobao.common.SDKConfig;
import android.taobao.common.TaoSDK;
import android.taobao.common.TaoToolBox;

import com.taobao.statistic.TBS;

import java.util.TreeMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TopApiRequestSignTest {

	@After
	public void tearDown() {
		TopApiRequest.setISign(null);
	}

	@Test
	public void emptyISignFallsBackToSecretSign() {
		TaoSDK.init(RuntimeEnvironment.getApplication());
		SDKConfig.getInstance().setGlobalAppkey("key1");
		SDKConfig.getInstance().setGlobalAppSecret("sec");
		TopApiRequest.setISign(p -> "");
		TopApiRequest r = new TopApiRequest();
		r.addParams("method", "m.get");
		String url = r.generalRequestUrl("http://127.0.0.1/router?");

		// Parameters are collected in a TreeMap and decoded with Uri.decode, with sign removed
		// before recomputing it over the rest.
		TreeMap<String, String> q = new TreeMap<String, String>();
		for (String kv : url.substring(url.indexOf('?') + 1).split("&")) {
			int i = kv.indexOf('=');
			q.put(kv.substring(0, i), Uri.decode(kv.substring(i + 1)));
		}
		String sign = q.remove("sign");
		assertEquals("key1", q.get("app_key"));
		assertEquals(TaoToolBox.sign(q, "sec"), sign);
		assertTrue(TBS.records.stream().anyMatch(s -> s.contains("sign failed")));
	}
}
