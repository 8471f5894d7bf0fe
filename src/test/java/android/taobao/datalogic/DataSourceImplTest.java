/*
 * Exercises DataSourceImpl with both cache kinds against the local ListServer. getData answers
 * from a cached PageDataObject when one can be read; otherwise it asks the gateway, whose answer
 * here always reports a total of 5. The server's request counter shows which path each call took.
 * Each test gets a new server in setUp and stops it in tearDown.
 */
package android.taobao.datalogic;

import static org.junit.Assert.*;

import android.app.Application;
import android.taobao.common.dataobject.PageDataObject;
import android.taobao.util.Parameter;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataSourceImplTest {
	private Application app;
	private ListServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = new ListServer(app);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * The cast holds because both sources were built with PageDataObject.class.
	 */
	private int total(DataSource source, Parameter p) {
		return ((PageDataObject) source.getData(p)).totalnum;
	}

	@Test
	public void answersFromCacheElseFromNetwork() throws Exception {
		DataSource tmp = new DataSourceImpl(server.helper(), DataSourceImpl.TMP_CACHE, app, PageDataObject.class);
		DataSource persisted = new DataSourceImpl(server.helper(), DataSourceImpl.PERSISTED_CACHE, app, PageDataObject.class);
		Parameter p = new Parameter();
		p.putParam("page", "1");
		PageDataObject page = new PageDataObject();
		page.totalnum = 42;
		tmp.putCacheData(p, page);
		persisted.putCacheData(p, page);
		assertEquals(42, total(tmp, p));
		assertEquals(42, total(persisted, p));
		// Zero requests proves that both 42s came from the caches and not from the gateway.
		assertEquals(0, server.requests.get());

		// clearCache drops the temporary entries only
		tmp.clearCache();
		persisted.clearCache();
		// 5 is the gateway's total, so the temporary source had to fetch; that was the first
		// counted request.
		assertEquals(5, total(tmp, p));
		assertEquals(42, total(persisted, p));
		assertEquals(1, server.requests.get());

		// an unreadable entry falls back to the network
		for (File f : new File(app.getFilesDir(), "objcache").listFiles()) {
			try (FileOutputStream out = new FileOutputStream(f)) {
				out.write("broken".getBytes());
			}
		}
		assertEquals(5, total(persisted, p));
		assertEquals(2, server.requests.get());
	}
}
