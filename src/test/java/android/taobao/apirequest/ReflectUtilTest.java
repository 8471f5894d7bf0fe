/*
 * Checks ReflectUtil's field reflection. convert builds an MTaoApiRequest whose data parameter
 * holds only the plain public instance fields. The upper-case control fields, static fields and
 * private fields stay out. The lookup helpers read a field by name, either any field including one
 * a superclass declares privately, or public fields only. Input extends Base so the inherited
 * private field is covered.
 */
package android.taobao.apirequest;

import static org.junit.Assert.*;

import android.taobao.common.SDKConfig;
import android.taobao.common.TaoSDK;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReflectUtilTest {

	static class Base {
		private String secret = "s1";
	}

	public static class Input extends Base {
		public String API_NAME = "a.b";
		public String VERSION = "2.0";
		public boolean NEED_ECODE = false;
		public boolean NEED_SESSION = true;
		public boolean ORIGINALJSON = false;
		public static String STATIC_FIELD = "no";
		public String q = "x";
		public int n = 3;
		private String hidden = "h";
	}

	@Test
	public void publicInstanceFieldsBecomeConvertedDataParam() throws Exception {
		TaoSDK.init(RuntimeEnvironment.getApplication());
		SDKConfig.getInstance().setGlobalAppkey("key1");
		MTaoApiRequest<Object> r = ReflectUtil.convert(new Input(), true);
		// The converter is applied to the data text, so a leading "C" proves it ran before the URL
		// was built.
		r.setConvertor(s -> "C" + s);
		HashMap<String, String> q = TaoApiRequestSignTest.query(r.generalRequestUrl("http://127.0.0.1/gw", false));
		String data = q.get("data");
		assertTrue(data, data.startsWith("C{"));
		JSONObject o = JSON.parseObject(data.substring(1));
		assertEquals("x", o.get("q"));
		// The int field n arrives in the data JSON as the string "3".
		assertEquals("3", o.get("n"));
		for (String k : new String[] { "API_NAME", "VERSION", "NEED_ECODE", "NEED_SESSION", "ORIGINALJSON", "STATIC_FIELD", "hidden" }) {
			assertFalse(k, o.containsKey(k));
		}
	}

	@Test
	public void fieldLookups() {
		Input in = new Input();
		// getFieldValueByName reaches secret, which is private and declared in the superclass
		// Base.
		assertEquals("s1", ReflectUtil.getFieldValueByName("secret", in));
		assertEquals("h", ReflectUtil.getFieldValueByName("hidden", in));
		// The public-only lookup gives null for a private field, and also for a null object.
		assertNull(ReflectUtil.getPublicFieldValueByName("hidden", in));
		assertEquals("2.0", ReflectUtil.getPublicFieldValueByName("VERSION", in));
		assertNull(ReflectUtil.getPublicFieldValueByName("VERSION", null));
	}
}
