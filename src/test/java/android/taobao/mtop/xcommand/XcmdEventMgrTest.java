/*
 * Checks that XcmdEventMgr passes the value of a newConfig=... command to every listener, even
 * when one listener throws, and ignores other keys and null. The listeners are removed in finally
 * because the manager is a shared singleton.
 */
package android.taobao.mtop.xcommand;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XcmdEventMgrTest {

	@Test
	public void newConfigReachesEveryListener() {
		final List<String> got = new ArrayList<String>();
		XcmdListener failing = new XcmdListener() {
			public void onEvent(XcmdEvent event) {
				throw new IllegalStateException("boom");
			}
		};
		XcmdListener a = new XcmdListener() {
			public void onEvent(XcmdEvent event) {
				got.add("a:" + event.getValue());
			}
		};
		XcmdListener b = new XcmdListener() {
			public void onEvent(XcmdEvent event) {
				got.add("b:" + event.getValue());
			}
		};
		XcmdEventMgr mgr = XcmdEventMgr.getInstance();
		mgr.addListener(failing);
		mgr.addListener(a);
		mgr.addListener(b);
		try {
			mgr.onEvent("newConfig=abc");
			mgr.onEvent("other=xyz");
			mgr.onEvent(null);
		} finally {
			mgr.removeListener(failing);
			mgr.removeListener(a);
			mgr.removeListener(b);
		}
		// Two entries, both abc: other=xyz and null reached no listener.
		assertEquals(2, got.size());
		assertTrue(got.contains("a:abc"));
		assertTrue(got.contains("b:abc"));
	}
}
