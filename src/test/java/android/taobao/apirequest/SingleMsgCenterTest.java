/*
 * Checks SingleMsgCenter's listener registry, keyed by task id and message type. A null task or
 * listener is refused. Adding the same listener twice keeps one entry. Removal reports whether the
 * listener was present.
 */
package android.taobao.apirequest;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SingleMsgCenterTest {

	@Test
	public void listenersAreKeptOncePerTaskAndType() {
		SingleMsgCenter c = SingleMsgCenter.getInstance();
		Object l = new Object();
		assertFalse(c.addListener(null, SingleMsgCenter.MSG_TYPE_DATAARRIVE, l));
		assertFalse(c.addListener("t1", SingleMsgCenter.MSG_TYPE_DATAARRIVE, null));
		assertTrue(c.addListener("t1", SingleMsgCenter.MSG_TYPE_DATAARRIVE, l));
		assertTrue(c.addListener("t1", SingleMsgCenter.MSG_TYPE_DATAARRIVE, l));
		assertEquals(1, c.getListener("t1", SingleMsgCenter.MSG_TYPE_DATAARRIVE).size());
		// another type is another key
		assertNull(c.getListener("t1", SingleMsgCenter.MSG_TYPE_ESTTIME));
		assertFalse(c.removeListner("t1", SingleMsgCenter.MSG_TYPE_ESTTIME, l));
		assertTrue(c.removeListner("t1", SingleMsgCenter.MSG_TYPE_DATAARRIVE, l));
		assertFalse(c.removeListner("t1", SingleMsgCenter.MSG_TYPE_DATAARRIVE, l));
		// Once its last listener is removed, the key still yields a list, now empty, rather than
		// null.
		assertTrue(c.getListener("t1", SingleMsgCenter.MSG_TYPE_DATAARRIVE).isEmpty());
	}
}
