/*
 * Checks that among the ResponseSource values only CACHE reports that it needs no connection,
 * while CONDITIONAL_CACHE and NETWORK both need one.
 */
package android.taobao.httpresponsecache.compat.java.net;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResponseSourceTest {

	@Test
	public void onlyCacheAvoidsTheNetwork() {
		assertFalse(ResponseSource.CACHE.requiresConnection());
		assertTrue(ResponseSource.CONDITIONAL_CACHE.requiresConnection());
		assertTrue(ResponseSource.NETWORK.requiresConnection());
	}
}
