/*
 * Robolectric tests of ApiConnectorUtil: adding a host twice must leave it listed once, and
 * randomThrowSocketTimeoutException(1) must throw SocketTimeoutException.
 */
package android.taobao.apirequest;

import static org.junit.Assert.*;

import java.net.SocketTimeoutException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiConnectorUtilTest {

	@Test
	public void addHostKeepsHostsUnique() {
		ApiConnectorUtil.addHost("h1.test");
		ApiConnectorUtil.addHost("h1.test");
		ApiConnectorUtil.addHost("h2.test");
		// Counts the matches instead of checking the list size, because hostList is static and may
		// already hold hosts added elsewhere.
		assertEquals(1, ApiConnectorUtil.hostList.stream().filter(h -> h.mHost.equals("h1.test")).count());
		assertEquals(1, ApiConnectorUtil.hostList.stream().filter(h -> h.mHost.equals("h2.test")).count());
	}

	@Test(expected = SocketTimeoutException.class)
	public void randomThrowWithOneAlwaysThrows() throws Exception {
		ApiConnectorUtil.randomThrowSocketTimeoutException(1);
	}
}
