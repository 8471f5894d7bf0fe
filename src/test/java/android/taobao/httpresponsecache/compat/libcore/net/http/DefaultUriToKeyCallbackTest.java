/*
 * Checks that DefaultUriToKeyCallback maps a URI to a 32-character lowercase hex key. The key
 * ignores the t and sign parameters but changes with other parameters and with the port, and a
 * null URI gives the text "null".
 */
package android.taobao.httpresponsecache.compat.libcore.net.http;

import static org.junit.Assert.*;

import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DefaultUriToKeyCallbackTest {

	@Test
	public void tAndSignAreLeftOutOfTheKey() throws Exception {
		DefaultUriToKeyCallback cb = new DefaultUriToKeyCallback();
		String key = cb.onUriToKey(new URI("http://h.example/api?api=a&t=1&sign=x&v=1"));
		assertTrue(key.matches("[0-9a-f]{32}"));
		assertEquals(key, cb.onUriToKey(new URI("http://h.example/api?api=a&t=2&sign=y&v=1")));
		assertNotEquals(key, cb.onUriToKey(new URI("http://h.example/api?api=a&t=1&sign=x&v=2")));
		// t and sign are ignored anyway, so the port 8080 alone is what makes this key differ.
		assertNotEquals(key, cb.onUriToKey(new URI("http://h.example:8080/api?api=a&v=1")));
		assertEquals("null", cb.onUriToKey(null));
	}
}
