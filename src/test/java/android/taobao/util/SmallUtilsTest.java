/*
 * Checks three small helpers. Parameter keeps a key's first place when it is put again.
 * ExpiringMap drops an entry once Robolectric's clock passes the interval. TaoSdkHelper signs a
 * sorted map and finds the nth separator.
 */
package android.taobao.util;

import static org.junit.Assert.*;

import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class SmallUtilsTest {

	@Test
	public void parameterKeepsPutOrder() {
		Parameter p = new Parameter();
		p.putParam("page", "1");
		p.putParam("size", "20");
		// The second "page" replaces the value but not the place, so page still leads the string
		// and size stays at index 1.
		p.putParam("page", "2");
		assertEquals("page=2&size=20", p.toString());
		assertEquals("size", p.getKeyValueArray()[1].getKey());
	}

	@Test
	public void expiringMapDropsOldEntries() {
		ExpiringMap<String, String> map = new ExpiringMap<String, String>();
		map.setExpirationInterval(1);
		map.getExpirer().startExpiring();
		map.put("h", "ip");
		assertEquals("ip", map.get("h"));
		ShadowSystemClock.advanceBy(1100, TimeUnit.MILLISECONDS);
		assertFalse(map.containsKey("h"));
		assertNull(map.get("h"));
	}

	@Test
	public void topSignAndNthOccurrence() {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("b", "2");
		params.put("a", "1");
		// MD5("s" + "a1b2" + "s"), upper-case
		assertEquals("5EE29085AF57D942F21F1C5BA3C2A90A", TaoSdkHelper.sign(params, "s"));
		// The separators in "a/b/c/d" sit at 0-based 1, 3 and 5, so the 2nd is at 3; "a/b" has
		// only one, which gives -1.
		assertEquals(3, TaoSdkHelper.getStringOnNum("a/b/c/d", "/", 2));
		assertEquals(-1, TaoSdkHelper.getStringOnNum("a/b", "/", 2));
	}
}
