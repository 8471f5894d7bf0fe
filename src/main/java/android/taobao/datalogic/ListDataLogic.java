/*
 * Keeps a paged, in-memory window of list items for a ListBaseAdapter, fetching each page on a
 * background task and splicing it in on the main thread. Each request method bumps token, sets
 * pageFinsh false and starts an ItemDownloader. The downloader asks the ParameterBuilder for the
 * page's Parameter, reads the DataSource and posts a PAGE_FINSH message to mainThreadHandler
 * carrying its token and page type. handleMessage drops messages whose token is stale, then a
 * _handlePage* method updates pageDataList and dataList together, evicts a page once pageCapacity
 * is reached, and reports to the adapter and StateListener. clear, setParam and destroy must run
 * on the main thread.
 */
package android.taobao.datalogic;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.taobao.apirequest.ApiResult;
import android.taobao.cache.Cache;
import android.taobao.common.dataobject.ItemDataObject;
import android.taobao.common.dataobject.PageDataObject;
import android.taobao.imagebinder.ImageBinder;
import android.taobao.threadpool2.SingleTask;
import android.taobao.util.CalledFromWrongThreadException;
import android.taobao.util.Parameter;
import android.taobao.util.SafeHandler;
import android.taobao.util.TaoLog;

import java.util.ArrayList;

/**
 * 数据对象逻辑类，包括下列功能:1:本地缓存管理;2:翻页支持;3:图片异步加载;4:通知功能;5:自动适配功能
 * 
 * 
 */
public class ListDataLogic implements Handler.Callback {

	private ParameterBuilder paramBuilder; // 参数组装类，支持用户填充参数
	private int pageCapacity;// 最大页面内存控制
	private ArrayList<PageDataObject> pageDataList;// 本地数据的页面管理

	private ListBaseAdapter adapter;// 适配列表逻辑
	private ArrayList<ItemDataObject> dataList;// 用于的列表的内存

	private int token;// 请求令牌，对于旧的而没有返回的请求不做处理
	protected DataSource source;// 信息数据源

	private StateListener listener;// 事件监听器

	private ImageBinder imageBinder;// 图片异步加载器

	private SafeHandler mainThreadHandler;// 主线程信息处理
	private boolean pageFinsh = true;// 当前页请求是否完成
	private boolean rechEnd = false;// 是否到达页尾
	/**
	 * Starts true, so prePage does nothing until a handler sees paramBuilder.isRechBegin() return
	 * false; only _handlePagePrev sets it back to true.
	 */
	private boolean rechBegin = true;// 是否到达页头

	/**
	 * Grows by the size of each page evicted from the front in _handlePageNext and shrinks, not
	 * below zero, as pages are prepended in _handlePagePrev.
	 */
	private int preCachedNum;// 向前缓存的数目，列表移动需要的数量

	public static final int PAGE_NEXT = 0;// 下一页
	public static final int PAGE_PRE = 1;// 前一页
	public static final int PAGE_ORIGIN = 3;// 初始页
	public static final int PAGE_GET_NEWPRE = 4;// 刷新到最新数据并且上翻列表
	/**
	 * Used as Message.what; page type travels in arg2 and token in arg1, so sharing the value 1
	 * with PAGE_PRE causes no clash.
	 */
	private final int PAGE_FINSH = 1;

	private String cacheKey = " ";// 缓存键

	/**
	 * Written by the download thread from the result of each non-null network page.
	 */
	private ApiResult mResult; // 记录最后一次的接口返回结果，方便得到协议信息；

	/**
	 * 构造方法
	 * 
	 * @param adapter
	 * @param source
	 * @param pb
	 * @param binder
	 *            图片异步加载处理类
	 */
	public ListDataLogic(ListBaseAdapter adapter, DataSource source, ParameterBuilder pb, ImageBinder binder) {
		token = 0;
		// Counted in pages, not items.
		pageCapacity = 50;
		paramBuilder = pb;
		this.adapter = adapter;
		this.source = source;
		this.imageBinder = binder;
		dataList = new ArrayList<ItemDataObject>();
		// Binding to the main looper with this as callback makes handleMessage, and so every list
		// change from a downloaded page, run on the UI thread.
		mainThreadHandler = new SafeHandler(Looper.getMainLooper(), this);
		pageDataList = new ArrayList<PageDataObject>();

		if (adapter != null) {
			adapter.setDataList(dataList);
			adapter.setImgBinder(binder);
		}
		this.preCachedNum = 0;
	}

	public ListDataLogic(ListBaseAdapter adapter, DataSource source, int indexStyle, ImageBinder binder) {
		this(adapter, source, null, binder);
		// Styles 2, 1 and 3 each pick a builder; any other value keeps the null builder passed to
		// the main constructor.
		if (2 == indexStyle) {
			paramBuilder = new PageParamBuilder();
		} else if (1 == indexStyle) {
			paramBuilder = new IndexParamBuilder();
		} else if (3 == indexStyle) {
			paramBuilder = new IdPageParamBuilder();
		}
	}

	/**
	 * 请求的缓存键，如果是一次性的列表，不用设置cache key
	 * 
	 * @param key
	 */
	public void setCacheKey(String key) {
		cacheKey = key;
	}

	/**
	 * 获取参数组装类
	 * 
	 * @return
	 */
	public ParameterBuilder getParameterBuilder() {
		return paramBuilder;
	}

	/**
	 * 获取分页数据缓存
	 * 
	 * @return
	 */
	public ArrayList<PageDataObject> getPageDataList() {
		return pageDataList;
	}

	/**
	 * 获取内存中数据个数，一般是此值进行列表适配
	 * 
	 * @return
	 */
	public int getMemItemCount() {
		return dataList.size();
	}

	/**
	 * 获得图片异步加载类
	 * 
	 * @return
	 */
	public ImageBinder getImageBinder() {
		return imageBinder;
	}

	/**
	 * 获取当前状态监听器
	 * 
	 * @return 获取当前的状态监听器
	 */
	public StateListener getStateListener() {
		return listener;
	}

	/**
	 * 设置状态监听器
	 * 
	 * @param listener
	 */
	public void setStateListener(StateListener listener) {
		this.listener = listener;
	}

	/**
	 * 设置适配列表逻辑类
	 * 
	 * @param adapter
	 */
	public void setAdapter(ListBaseAdapter adapter) {
		// Images bound for the old adapter are recycled before the new one takes over dataList.
		if (imageBinder != null) {
			imageBinder.recycle();
		}

		this.adapter = adapter;
		
		if (null != adapter) {
			adapter.setDataList(dataList);
			adapter.setImgBinder(imageBinder);
		} else {
			TaoLog.Logw("ListDataLogic","set a null adapter？");
		}
	}

	/**
	 * 获取列表适配类
	 * 
	 * @return
	 */
	public ListBaseAdapter getAdapter() {
		return adapter;
	}

	/**
	 * 获取预缓存数目（下翻页之后的PageDataObject中数据个数）
	 * 
	 * @return
	 */
	public int getPreCacheItemNum() {
		return preCachedNum;
	}

	/**
	 * 设置缓存页面容量,默认缓存50页
	 * 
	 * @param capcity
	 *            页面容量
	 */
	public void setPageCapacity(int capcity) {
		pageCapacity = capcity;
	}

	/**
	 * 获取总条数
	 * 
	 * @return 获得总条数
	 */
	public int getTotalNum() {
		return paramBuilder.getTotalNum();
	}

	/**
	 * 清除当前操作,UI线程
	 */
	public synchronized void clear() {
		// Throws off the main thread because the method clears dataList and calls
		// notifyDataSetChanged on the adapter.
		if (Thread.currentThread().getId() != Looper.getMainLooper().getThread().getId()) {
			throw new CalledFromWrongThreadException();
		}

		preCachedNum = 0;
		rechEnd = false;
		pageFinsh = true;
		// Incrementing token makes handleMessage discard any page still being downloaded for the
		// old state; rechBegin is left as it is.
		token++;
		dataList.clear();
		pageDataList.clear();
		if (null != adapter) {
			adapter.notifyDataSetChanged();
		}
		if (null != imageBinder) {
			imageBinder.recycle();
		}
		paramBuilder.clearState();
		source.clearCache();
	}

	/**
	 * 刷新当前Logic
	 */
	public void refresh() {
		// With pageFinsh false, nextPage and prePage ignore calls until this page arrives.
		pageFinsh = false;
		// the gateway is asked for the current first page, not the source's kept pages
		source.clearCache();
		// A PAGE_ORIGIN result goes to _handlePageOrigin, which replaces every loaded page.
		new SingleTask(new ItemDownloader(++token, PAGE_ORIGIN, source.getCacheType()), 2).start();

		if (listener != null) {
			listener.startReceive();
		}
	}
	
	/**
	 * 刷新到最新数据并且上翻列表
	 * 
	 */
	public void getNewPrePage() {
		pageFinsh = false;
		// Unlike refresh the source cache is kept; the result goes to _handlePageRefreshNew.
		new SingleTask(new ItemDownloader(++token, PAGE_GET_NEWPRE, source.getCacheType()), 3).start();

		if (listener != null) {
			listener.startReceive();
		}
	}

	/**
	 * 保存内存图片
	 * 
	 * @return
	 */
	public void flushImg2Cache() {
		if (null != imageBinder) {
			imageBinder.flushImg2Cache();
		}
	}

	/**
	 * 向下一页
	 */
	public void nextPage() {
		// Nothing starts while at the end or while another request is pending; at the end
		// loadFinish is reported again.
		if (rechEnd || !pageFinsh) {
			if (rechEnd && listener != null) {
				listener.loadFinish();
			}
			return;
		}

		TaoLog.Logd("ListDataLogic", "nextPage start");
		pageFinsh = false;
		// The last argument is true only when no page is loaded yet, which lets ItemDownloader try
		// the persisted first page.
		new SingleTask(new ItemDownloader(++token, PAGE_NEXT, source.getCacheType(),
				(pageDataList.size() == 0)), 2).start();

		if (listener != null) {
			listener.startReceive();
		}
	}

	/**
	 * 向前一页
	 */
	public void prePage() {
		if (rechBegin || !pageFinsh) {
			return;
		}

		TaoLog.Logd("ListDataLogic", "prePage start");
		pageFinsh = false;
		new SingleTask(new ItemDownloader(++token, PAGE_PRE, source.getCacheType()), 2).start();

		if (listener != null) {
			listener.startReceive();
		}
	}

	/**
	 * 设置访问参数,清空已经缓存的数据
	 * 
	 * @param param
	 */
	public void setParam(Parameter param) {
		// Because clear checks the thread, setParam must also be called on the main thread.
		paramBuilder.setParam(param);
		this.clear();
	}

	public void setPageSize(int pageSize) {
		paramBuilder.setPageSize(pageSize);
	}

	public int getPageSize() {
		return paramBuilder.getPageSize();
	}

	/**
	 * 暂停图片异步下载
	 */
	public void pauseImgDl() {
		if (imageBinder != null) {
			imageBinder.pauseDownload();
		}
	}

	public void resumeImgDl() {
		if (imageBinder != null) {
			imageBinder.resumeDownload();
		}
	}

	/**
	 * 注销，释放资源
	 */
	public void destroy() {
		clear();

		if (null != adapter) {
			adapter.destroy();
		}

		if (null != imageBinder) {
			imageBinder.recycle();
			imageBinder.destroy();
			imageBinder = null;
		}
	}

	/**
	 * An out-of-range index prints the stack trace and returns null.
	 */
	public ItemDataObject getItem(int index) {
		ItemDataObject ido = null;
		try {
			ido = dataList.get(index);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ido;
	}

	public int indexOf(Object object) {
		int index = -1;
		try {
			index = dataList.indexOf(object);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return index;
	}

	/**
	 * These item edits change dataList only; pageDataList and the builder's page state stay as
	 * they were.
	 */
	public void removeMemItem(int index) {
		try {
			dataList.remove(index);
			if (null != adapter) {
				adapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void removeMemItem(ItemDataObject itemDataObject) {
		dataList.remove(itemDataObject);
		if (null != adapter) {
			adapter.notifyDataSetChanged();
		}
	}

	public void addMemItem(int index, ItemDataObject itemDataObject) {
		try {
			dataList.add(index, itemDataObject);
			if (null != adapter) {
				adapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 处理请求的初始界面的元数据
	 * 
	 * @param pageData
	 * @param msg
	 * @return
	 */
	private boolean _handlePageOrigin(PageDataObject pageData, Message msg) {
		// 初始页面添加逻辑
		preCachedNum = 0;
		rechEnd = false;
		// Resets the same state as clear except token, so the token of this message stays current.
		dataList.clear();
		pageDataList.clear();
		if (null != imageBinder) {
			imageBinder.recycle();
		}
		paramBuilder.clearState();
		source.clearCache();

		// A false return takes the error branch with the page's own code and text; pageData is
		// non-null here because handleMessage returns early on null.
		if (paramBuilder.putLstPage(pageData)) {
			if (null != pageData && null != pageData.data) {
				pageDataList.add(pageData);
				for (int i = 0; i < pageData.data.length; i++) {
					dataList.add(pageData.data[i]);
				}
			}
			
			if (null != adapter) {
				adapter.notifyDataSetChanged();
			}
			pageFinsh = true;
			if (listener != null) {
				listener.dataReceived();
			}

			// 是否到达头部
			if (!paramBuilder.isRechBegin()) {
				TaoLog.Logd("ListDataLogic", "reach beginning");
				rechBegin = false;
			}

			// 是否到达尾部
			if (paramBuilder.isFinish()) {
				TaoLog.Logd("ListDataLogic", "reach end");
				rechEnd = true;
				if (listener != null) {
					listener.loadFinish();
				}

			} else {
				rechEnd = false;
			}
		} else {
			pageFinsh = true;
			if (listener != null) {
				listener.error(pageData.errorCode, pageData.errStr);
			}
		}
		return true;
	}

	/**
	 * 处理请求的下一页的元数据
	 * 
	 * @param pageData
	 * @param msg
	 * @return
	 */
	private boolean _handlePageNext(PageDataObject pageData, Message msg) {
		// A non-zero dealedTime means the page was already registered with putLstPage on an
		// earlier pass and was reposted after an eviction, so registering again is skipped.
		if (pageData.data != null && (pageData.dealedTime != 0 || paramBuilder.putLstPage(pageData))) {

			// Example: capacity 50, 50 pages held, first page of 20 items: 20 items leave the
			// front of dataList, the listener gets (-20, 0, size-1), preCachedNum grows by 20 and
			// the message is reposted.
			if (pageDataList.size() >= pageCapacity) {
				TaoLog.Logd("ListDataLogic", "remove pre page");
				PageDataObject tmp = pageDataList.get(0);
				paramBuilder.removeFstPage(tmp);
				pageDataList.remove(0);

				for (int i = 0; i < tmp.data.length; i++) {
					dataList.remove(0);
				}

				if (listener != null) {
					listener.needUpdateSelection(-tmp.data.length, 0, dataList.size() - 1);
				}

				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}

				if (preCachedNum < 0) {
					preCachedNum = 0;
				}
				preCachedNum += tmp.data.length;

				// 移出首页后重新投递消息，再次尝试拼接
				pageData.dealedTime++;
				// Message.obtain(msg) copies what, arg1, arg2 and obj, so the copy passes the
				// token check again and returns here with room for the page.
				mainThreadHandler.sendMessage(Message.obtain(msg));
				return true;
			}

			// 内存未满，可以将值拼接到尾部
			pageDataList.add(pageData);
			if (null != pageData && null != pageData.data) {
				for (int i = 0; i < pageData.data.length; i++) {
					dataList.add(pageData.data[i]);
				}
			}

			if (null != adapter) {
				adapter.notifyDataSetChanged();
			}
			pageFinsh = true;
			if (listener != null) {
				listener.dataReceived();
			}

			// 是否到达头部
			if (!paramBuilder.isRechBegin()) {
				TaoLog.Logd("ListDataLogic", "reach beginning");
				rechBegin = false;
			}

			// 是否到达尾部
			if (paramBuilder.isFinish()) {
				TaoLog.Logd("ListDataLogic", "reach end");
				rechEnd = true;
				if (listener != null) {
					listener.loadFinish();
				}
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			} else {
				rechEnd = false;
			}
		} else {
			pageFinsh = true;
			if (listener != null) {
				listener.error(pageData.errorCode, pageData.errStr);
			}
		}

		return true;
	}

	/**
	 * 处理上翻页的元数据
	 * 
	 * @param pageData
	 * @param msg
	 * @return
	 */
	private boolean _handlePagePrev(PageDataObject pageData, Message msg) {
		// The page is registered with the builder as its new first page before it is inserted.
		if (pageData.data != null && paramBuilder.putFstPage(pageData)) {
			// 删除超出内存部分的页面
			if (pageDataList.size() >= pageCapacity) {
				PageDataObject tmp = pageDataList.get(pageDataList.size() - 1);
				paramBuilder.removeLstPage(tmp);
				pageDataList.remove(pageDataList.size() - 1);
				for (int i = 0; i < tmp.data.length; i++) {
					dataList.remove(dataList.size() - 1);
				}
			}

			pageDataList.add(0, pageData);
			// Inserting at index 0 from the last item backwards keeps order: data [a,b,c] gives
			// [c], then [b,c], then [a,b,c] in front of the old items.
			for (int i = 0; i < pageData.data.length; i++) {
				dataList.add(0, pageData.data[pageData.data.length - i - 1]);
			}
			preCachedNum -= pageData.data.length;
			if (preCachedNum < 0) {
				preCachedNum = 0;
			}

			if (listener != null) {
				// Tells the listener the selection moves down by the number of items prepended.
				listener.needUpdateSelection(pageData.data.length, 1, pageData.data.length);
			}
			if (null != adapter) {
				adapter.notifyDataSetChanged();
			}
			pageFinsh = true;
			if (listener != null) {
				listener.dataReceived();
			}

			// 是否到达头部
			if (paramBuilder.isRechBegin()) {
				TaoLog.Logd("ListDataLogic", "reach beginning");
				rechBegin = true;
			} else {
				rechBegin = false;
			}

			// 是否到达尾部
			if (!paramBuilder.isFinish()) {
				rechEnd = false;
			}
		} else {
			pageFinsh = true;
			if (listener != null) {
				listener.error(pageData.errorCode, pageData.errStr);
			}
			return true;
		}
		return true;
	}
	
	/**
	 * 刷新到最新数据并且上翻列表
	 * 
	 * @param pageData
	 * @param msg
	 * @return
	 */
	private boolean _handlePageRefreshNew(PageDataObject pageData, Message msg){
		rechEnd = false; // 无论如何，认为这份数据不是最后一页

		if (pageData != null && pageData.data != null){
			// Example with pageSize 20: a page of 20 items resets every loaded page and registers
			// as the builder's last page; a page of 5 items is put in front of the loaded pages
			// without being registered with the builder.
			if(pageData.data.length >= paramBuilder.pageSize){
				preCachedNum = 0;
				rechEnd = false;
				pageDataList.clear();
				dataList.clear();

				if (null != imageBinder) {
					imageBinder.recycle();
				}
				paramBuilder.clearState();
				paramBuilder.putLstPage(pageData);
			}
			pageDataList.add(0, pageData);
		}
		
		// 删除超出内存部分的页面
		if (pageDataList.size() >= pageCapacity) {
			PageDataObject tmp = pageDataList.get(pageDataList.size() - 1);
			paramBuilder.removeLstPage(tmp);
			pageDataList.remove(pageDataList.size() - 1);

			for (int i = 0; i < tmp.data.length; i++) {
				dataList.remove(dataList.size() - 1);
			}
		}
		
		if (null != pageData && null != pageData.data && pageData.data.length > 0) {
			// Walking indexes downward while inserting at 0 keeps the page's own order.
			for (int i = pageData.data.length - 1; i >= 0; i--) {
				dataList.add(0, pageData.data[i]);
			}
		}

		if (null != adapter) {
			adapter.notifyDataSetChanged();
		}
		pageFinsh = true;
		if (listener != null) {
			listener.dataReceived();
		}

		// 是否到达头部
		if (!paramBuilder.isRechBegin()) {
			TaoLog.Logd("ListDataLogic", "reach beginning");
			rechBegin = false;
		}

		// 是否到达尾部
		if (paramBuilder.isFinish()) {
			TaoLog.Logd("ListDataLogic", "reach end");
			rechEnd = true;
			if (listener != null) {
				listener.loadFinish();
			}

		} else {
			rechEnd = false;
		}
		
		return true;
	}

	/**
	 * Synchronized on the same lock as ItemDownloader._dealPageData, so the capacity check there
	 * sees a consistent pageDataList. Returns true for early exits and false after a handler ran
	 * or for any other what value.
	 */
	public synchronized boolean handleMessage(Message msg) {
		switch (msg.what) {

		case PAGE_FINSH:
			// Messages from requests started before the latest request or clear carry an old token
			// and are dropped.
			if (msg.arg1 != token) {// 过时元数据，丢弃
				TaoLog.Logd("ListDataLogic", "valid token");
				return true;
			}

			PageDataObject pageData = (PageDataObject) msg.obj;
			pageFinsh = true;

			// A null page is reported as error code -2 with text "timeout".
			if (pageData == null) {
				if (listener != null) {
					listener.error(String.valueOf(-2), "timeout");
				}
				return true;
			}

			if (!pageData.isSuccess()) {
				if (listener != null) {
					listener.error(pageData.errorCode, pageData.errStr);
				}
				return true;
			}

			// Next or previous pages without data report dataReceived and loadFinish but leave
			// rechEnd unchanged; origin and refresh pages go to their handlers even without data.
			if (pageData.data == null && msg.arg2 != PAGE_GET_NEWPRE && msg.arg2 != PAGE_ORIGIN) {
				if (listener != null) {
					listener.dataReceived();
					listener.loadFinish();
				}
				return true;
			}

			if (msg.arg2 == PAGE_PRE) {
				_handlePagePrev(pageData, msg);
			} else if (msg.arg2 == PAGE_NEXT) {
				_handlePageNext(pageData, msg);
			} else if(msg.arg2 == PAGE_GET_NEWPRE){
				_handlePageRefreshNew(pageData, msg);
			}else {
				_handlePageOrigin(pageData, msg);
			}

			break;
		}

		return false;
	}

	/**
	 * Runs one request off the main thread; taskToken is the token at creation and pageType can
	 * switch to PAGE_ORIGIN once a persisted first page has been posted.
	 */
	class ItemDownloader implements Runnable {
		private int taskToken;
		private int pageType;
		private boolean firstData = false;
		public ItemDownloader(int token, int type, int cacheType) {
			this(token, type, cacheType, false);
		}
		
		public ItemDownloader(int token, int type, int cacheType, boolean first) {
			taskToken = token;
			pageType = type;
			firstData = first;	
		}
		
		private void _dealPageData(PageDataObject pageData, Parameter param) {
				PageDataObject cachedPageData = null;
				Parameter removedParam = null;

				// 如果token刷新了,这里的代码就不要运行了
				synchronized (ListDataLogic.this) {
					// Only the current token's data is processed: null items are filtered out and
					// dealedTime is reset so _handlePageNext registers the page afresh.
					if (taskToken == token && pageData != null && pageData.data != null) {
						TaoLog.Logd("ListDataLogic", "ItemDownloader getData success");
						ArrayList<ItemDataObject> filterNullData = new ArrayList<ItemDataObject>(pageData.data.length);
						for (ItemDataObject item : pageData.data) {
							if (item != null) {
								filterNullData.add(item);
							}
						}
						pageData.data = filterNullData.toArray(new ItemDataObject[filterNullData.size()]);
						pageData.dealedTime = 0;
						
						// When the list is already full, the page that the handler will evict is
						// picked under the lock, first for PAGE_NEXT and last otherwise, together
						// with the builder's Parameter for it.
						if (pageDataList.size() >= pageCapacity) {// 超过内存容量，采取缓存机制
							TaoLog.Logd("ListDataLogic", "ItemDownloader need to cache");
							if (pageType == PAGE_NEXT) {
								cachedPageData = pageDataList.get(0);
								removedParam = paramBuilder.getFstPageParam();
							} else {
								cachedPageData = pageDataList.get(pageDataList.size() - 1);
								removedParam = paramBuilder.getLstPageParam();
							}
						}
					}
				}
				// The message is posted even for a stale token; handleMessage drops it there.
				Message msg = Message.obtain();
				msg.what = PAGE_FINSH;
				msg.obj = pageData;
				msg.arg1 = taskToken;
				msg.arg2 = pageType;

				// 进行队列消息发送
				mainThreadHandler.sendMessage(msg);
				
				// 将移出内存的页面写入缓存
				if (null != cachedPageData && null != removedParam && !cachedPageData.isCached) {
					cachedPageData.isCached = true;
					source.putCacheData(removedParam, cachedPageData);
				}
			
		}

		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

			Parameter param = null;
			PageDataObject pageData = null;
			// PAGE_ORIGIN and PAGE_GET_NEWPRE both fall to the origin Parameter.
			if (pageType == PAGE_NEXT) {
				param = paramBuilder.getNxtPageParam();
			} else if (pageType == PAGE_PRE) {
				param = paramBuilder.getPrePageParam();
			} else {
				param = paramBuilder.getOriginPageParam();
			}
			// Without a source the task ends without posting any message.
			if(source == null) {
				return;
			}
			int cachePolicyFlag = source.getCachePolicyFlag();
			// The persisted first page is tried only when bit 0x40 of the cache policy flag is set
			// and firstData is true.
			boolean dealFirstCache = (0x40&cachePolicyFlag) != 0 ? firstData : false;
			if(dealFirstCache) {// 首屏缓存数据在这里处理
				try {
					// The key is "ListDataLogic" followed by the value given to setCacheKey; on
					// IllegalAccessException pageData stays null and the network read proceeds.
					pageData = (PageDataObject)Cache.getPersistedCache("ListDataLogic" + cacheKey);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				
				// The persisted page is posted under the same token before the network result, which
				// then replaces it as the origin page.
				if(pageData != null) {
					_dealPageData(pageData, param);
					pageType = PAGE_ORIGIN;
				}
			}
			
			pageData = (PageDataObject) (source.getData(param));
			if (pageData != null) {
				mResult = pageData.result;
			}
			_dealPageData(pageData, param);
			if(dealFirstCache) {// 更新首屏缓存数据
				// The page is fetched again and persisted only when its errorCode equals "SUCCESS"
				// ignoring case, marked isCached first.
				pageData = (PageDataObject) (source.getData(param));
				if(pageData != null &&  "SUCCESS".equalsIgnoreCase(pageData.errorCode)) {
					pageData.isCached = true;
					Cache.putPersistedCache("ListDataLogic" + cacheKey, pageData);
				}
			}
		}
	}

	public boolean isReachBegin() {
		// True only while no request is pending.
		return (rechBegin && pageFinsh);
	}

	public boolean isReachEnd() {
		return (rechEnd && pageFinsh);
	}

	/**
	 * 获取信息数据源接口
	 * 
	 * @return 返回信息数据源接口
	 */
	public DataSource getSource() {
		return source;
	}

	/**
	 * 设置信息数据源接口
	 * 
	 * @param source
	 *            信息数据源，为空时不做修改
	 */
	public void setSource(DataSource source) {
		// A null source is ignored and the current one kept.
		if (null == source) {
			return;
		}

		this.source = source;
	}

	/**
	 * 获得最后一次的接口返回结果
	 * @return
	 */
	public ApiResult getApiResult() {
		return mResult;
	}
}
