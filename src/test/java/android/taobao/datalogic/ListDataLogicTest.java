/*
 * Drives ListDataLogic, which fills a ListBaseAdapter page by page from a DataSource, against the
 * five-item list of ListServer with each kind of parameter builder. Every logic gets page size 2
 * and holds at most 2 pages, so paging forward evicts the oldest page and paging back restores it.
 * Results reach the adapter through the main looper, so every check waits with ListServer.await,
 * which idles that looper. The StateListener writes the callbacks it receives into events, which
 * the tests read as a log.
 */
package android.taobao.datalogic;

import static android.taobao.datalogic.ListServer.await;
import static org.junit.Assert.*;

import android.app.Application;
import android.taobao.apirequest.ApiCacheGroup;
import android.taobao.apirequest.ApiProperty;
import android.taobao.apirequest.ApiResult;
import android.taobao.cache.Cache;
import android.taobao.common.dataobject.ItemDataObject;
import android.taobao.common.dataobject.PageDataObject;
import android.taobao.util.Parameter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ListDataLogicTest {
	private Application app;
	private ListServer server;
	/**
	 * A CopyOnWriteArrayList lets contains iterate the log while callbacks are still adding to it.
	 */
	private final List<String> events = new CopyOnWriteArrayList<String>();

	private final StateListener listener = new StateListener() {
		public void startReceive() {
		}

		public void dataReceived() {
			events.add("data");
		}

		public void loadFinish() {
			events.add("finish");
		}

		public void error(String code, String message) {
			events.add("error:" + code);
		}

		public void needUpdateSelection(int offset, int type, int pos) {
			// Only the offset is logged; pageThrough expects sel:-2 once the two items of page 1
			// are dropped.
			events.add("sel:" + offset);
		}
	};

	/**
	 * Counts notifyDataSetChanged calls so a test can see that the list was told of a change; it
	 * draws no views.
	 */
	static class Adapter extends ListBaseAdapter {
		int changes;

		@Override
		public void notifyDataSetChanged() {
			changes++;
			super.notifyDataSetChanged();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			return null;
		}

		/**
		 * Joins the ids of the held items in order, e.g. "345" after page 1 is evicted. Each
		 * item's data is the ListServer.Item parsed from the gateway answer.
		 */
		String ids() {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < getCount(); i++) {
				sb.append(((ListServer.Item) ((ItemDataObject) getItem(i)).getData()).id);
			}
			return sb.toString();
		}
	}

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
	 * Page size and capacity 2 spread the five items over three pages and keep at most four of
	 * them held at once.
	 */
	private ListDataLogic logic(Adapter adapter, DataSource source, ParameterBuilder pb) {
		ListDataLogic logic = new ListDataLogic(adapter, source, pb, null);
		logic.setStateListener(listener);
		logic.setParam(new Parameter());
		logic.setPageSize(2);
		logic.setPageCapacity(2);
		return logic;
	}

	/** 5 items, 2 a page, 2 pages held: page 3 drops page 1 and ends the list; prePage brings page 1 back. */
	private void pageThrough(ListDataLogic logic, Adapter adapter) throws Exception {
		logic.nextPage();
		await(() -> adapter.ids().equals("12"));
		logic.nextPage();
		await(() -> adapter.ids().equals("1234"));
		logic.nextPage();
		await(() -> logic.isReachEnd());
		// Page 3 holds only item 5, because the server stops at 5; with page 1 evicted, items 3, 4
		// and 5 remain.
		assertEquals("345", adapter.ids());
		assertTrue(events.contains("sel:-2") && events.contains("finish"));
		// The change count taken before prePage shows that restoring page 1 notified the adapter
		// again.
		int changes = adapter.changes;
		logic.prePage();
		await(() -> logic.isReachBegin());
		assertEquals("1234", adapter.ids());
		assertTrue("adapter told of the previous page", adapter.changes > changes);
	}

	@Test
	public void pagesThroughListByPageNumber() throws Exception {
		Adapter adapter = new Adapter();
		ListDataLogic logic = logic(adapter, new ListDataSourceImpl(server.helper(), app, null), new PageParamBuilder());
		pageThrough(logic, adapter);

		// the gateway has new rows: a refresh shows them
		server.version = "b";
		// With version "b" every id gains a b suffix, so "1b2b" proves that refresh refetched page
		// 1 instead of keeping the old rows.
		logic.refresh();
		await(() -> adapter.ids().equals("1b2b"));
		// At the first page, getNewPrePage leaves the list as "1b2b" and reports the beginning
		// reached.
		logic.getNewPrePage();
		await(() -> logic.isReachBegin() && adapter.ids().equals("1b2b"));
		logic.nextPage();
		await(() -> adapter.ids().equals("1b2b3b4b"));

		// an error answer reaches the listener
		logic.clear();
		server.fail = true;
		logic.nextPage();
		// The listener receives the part of the ret string before "::" as the code.
		await(() -> events.contains("error:FAIL_BIZ_NO_LIST"));

		// a result still in flight when clear() runs is dropped
		server.fail = false;
		// The gate holds the gateway's answer back, so clear() can run while the request is still
		// in flight.
		server.gate = new CountDownLatch(1);
		logic.clear();
		int sent = server.requests.get();
		// The previous ApiResult is kept so the wait below can tell when the held answer has been
		// taken in.
		ApiResult before = logic.getApiResult();
		logic.nextPage();
		await(() -> server.requests.get() > sent);
		logic.clear();
		server.gate.countDown();
		// A new ApiResult shows that the answer arrived. The sleep and looper idle give any posted
		// adapter update a chance to run before the check that nothing was added.
		await(() -> logic.getApiResult() != before);
		Thread.sleep(100);
		ShadowLooper.idleMainLooper();
		assertEquals(0, adapter.getCount());
	}

	@Test
	public void zeroBasedPagesEndAfterTheLastPage() {
		PageParamBuilder pb = new PageParamBuilder();
		// Page numbers are counted from 0: with a total of 5 and size 2, pages 0, 1 and 2 are
		// asked, after which isFinish holds and there is no next page.
		pb.setPageStartFromZero(true);
		pb.setParam(new Parameter());
		pb.setPageSize(2);
		pb.clearState();
		PageDataObject page = new PageDataObject();
		page.totalnum = 5;
		for (int no = 0; no < 3; no++) {
			assertFalse(pb.isFinish());
			// Each putLstPage records the page just loaded, which moves the next page number on by
			// one.
			assertEquals("page=" + no + "&pageSize=2", pb.getNxtPageParam().toString());
			pb.putLstPage(page);
		}
		assertTrue(pb.isFinish());
		assertNull(pb.getNxtPageParam());
		// page 0 is the first held; once it is evicted it is the page before
		assertEquals("page=0&pageSize=2", pb.getFstPageParam().toString());
		assertTrue(pb.removeFstPage(page));
		assertEquals("page=0&pageSize=2", pb.getPrePageParam().toString());
	}

	@Test
	public void pagesThroughListByIndexAndById() throws Exception {
		// MtopDataSourceImpl stores its answers in this group under the property's cache key,
		// using the use-cache policy.
		ApiCacheGroup group = new ApiCacheGroup("lists");
		ApiProperty property = new ApiProperty();
		property.setCacheKey("indexList");
		property.setCachePolicy(ApiProperty.CACHE_POLICY_USE_CACHE);
		Adapter adapter = new Adapter();
		pageThrough(logic(adapter, new MtopDataSourceImpl(server.helper(), app, group, property), new IndexParamBuilder()), adapter);
		// One entry for each distinct page asked (1, 2 and 3); fetching page 1 again through
		// prePage adds none.
		assertEquals(3, group.size());

		adapter = new Adapter();
		// The same paging also works with a plain DataSourceImpl and id-based parameters.
		DataSource source = new DataSourceImpl(server.helper(), DataSourceImpl.TMP_CACHE, app, PageDataObject.class);
		pageThrough(logic(adapter, source, new IdPageParamBuilder()), adapter);
	}

	@Test
	public void showsPersistedFirstPageBeforeNetworkAnswer() throws Exception {
		ListDataSourceImpl source = new ListDataSourceImpl(server.helper(), app, null);
		// With flag 0x40 and cache key "fs", the first run's page is saved in the persisted cache
		// under ListDataLogicfs, which is what the wait below checks.
		source.setCachePolicyFlag(0x40);
		Adapter adapter = new Adapter();
		ListDataLogic first = logic(adapter, source, new PageParamBuilder());
		first.setCacheKey("fs");
		first.nextPage();
		await(() -> {
			try {
				return Cache.getPersistedCache("ListDataLogicfs") != null;
			} catch (IllegalAccessException e) {
				return false;
			}
		});

		// The second run's gateway answer is held back, so items 1 and 2 can only come from the
		// persisted page.
		server.gate = new CountDownLatch(1);
		source = new ListDataSourceImpl(server.helper(), app, null);
		source.setCachePolicyFlag(0x40);
		Adapter adapter2 = new Adapter();
		ListDataLogic second = logic(adapter2, source, new PageParamBuilder());
		second.setCacheKey("fs");
		second.nextPage();
		await(() -> adapter2.ids().equals("12"));
		server.gate.countDown();
		await(() -> second.getApiResult() != null);
		Thread.sleep(100);
		ShadowLooper.idleMainLooper();
		// Once the late network answer has arrived, the list still shows 1 and 2 exactly once.
		assertEquals("12", adapter2.ids());
		// Paging goes on from the cached first page to page 2.
		second.nextPage();
		await(() -> adapter2.ids().equals("1234"));
	}
}
