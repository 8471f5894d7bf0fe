/*
 * Throttles API calls for ten seconds per "api:v" key. locked records the current time for every
 * key parsed from a URL. checkIsLocked reports whether any of the URL's keys was locked less than
 * ten seconds ago, and removes the expired ones it passes. parseUrl turns a URL into those keys
 * and memoizes the list per URL string. All entry points share that cache and the static
 * lockedHashtable, which TaskImpl also clears entry by entry.
 */
package android.taobao.apirequest;

import android.net.Uri;
import android.taobao.common.SDKConstants;
import android.taobao.util.TaoLog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.statistic.TBS;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * API限流辅助类
 */
public class LockedSDKHelper {
	
	private static final String TAG = "LockedSDKHelper";
	static class LockedEntity {
		String key;
		long lockedTime;
		public LockedEntity(String key){
			this.key = key;
		}
	}
	
	/**
	 * Shared by checkIsLocked, locked, unLocked and TaskImpl; each key maps to the entity holding
	 * the time it was last locked.
	 */
	public static Hashtable<String, LockedEntity> lockedHashtable = new Hashtable<String, LockedEntity>();
	/**
	 * 判断指定URL是否被限流
	 * @param url
	 * @param currentTime 当前时间
	 * @return
	 */
	public static boolean checkIsLocked(String url, long currentTime) {
		// A null url gives a null list, so the result is false.
		List<String> list = parseUrl(url);
		boolean isLocked = false;
		if(list != null) {
			for(int i=0;i < list.size(); i++) {
				LockedEntity entity = lockedHashtable.get(list.get(i));
				if(entity != null) {
					// The difference is taken as an absolute value, so a lock also holds when
					// currentTime is up to ten seconds before lockedTime. Locked at 1000 and
					// checked at 9000 gives 8000 < 10000, so the URL is locked; checked at 12000
					// gives 11000, so the entry is removed and the loop goes on with the next key.
					if(Math.abs(currentTime - entity.lockedTime) < getLockedTimes()) {
						isLocked = true;
						// One locked key locks the whole URL, so the remaining keys are neither
						// checked nor expired.
						break;
					} else {
						lockedHashtable.remove(list.get(i));
					}
				} 
			}
		}
		TaoLog.Logi(TAG, "isLocked:"+isLocked);
		return isLocked;
	}
	public static void locked(String url, long currentTime) {
		List<String> list = parseUrl(url);
		if(list != null) {
			for(int i=0;i < list.size(); i++) {
				String key = list.get(i);
				LockedEntity entity = lockedHashtable.get(key);
				// The existing entity is reused, so locking a key again only refreshes its time.
				if(entity == null) {
					entity = new LockedEntity(key);
				}
				entity.lockedTime = currentTime;
				lockedHashtable.put(key, entity);
				TaoLog.Logd(TAG, "api:v="+key+"被限流10秒");
				TBS.Ext.commitEvent("499_599_420_locked", SDKConstants.ID_PAGE_SDK_LOCKED, "api:v="+key);
			}
		}
	}
	
	/*
	 * 解除限流
	 */
	private static void unLocked(String fullUrl) {
		List<String> list = parseUrl(fullUrl);
		for(int i=0;i < list.size(); i++) {
			String key = list.get(i);
			lockedHashtable.remove(key);
		}
	}
	
	private static long getLockedTimes() {
		// The lock window in milliseconds used by checkIsLocked; the log text in locked states the
		// same ten seconds.
		return 10 * 1000L;
	}
	
	/**
	 * Memo of parseUrl results by URL. WeakHashMap lets an entry go once its key string is no
	 * longer strongly reachable, and the synchronized wrapper guards each single call.
	 */
	static Map<String, ArrayList<String>> cacheTable = Collections.synchronizedMap(new WeakHashMap<String, ArrayList<String>>(10));
	/**
	 * 将url解析为 "api:v" 形式的key列表
	 * @param url
	 */
	public static List<String> parseUrl(String url) {
		List<String> retList = null;
		if(url != null) {
			// A cached list is returned as is, so every caller shares the same list object; empty
			// results are cached too.
			ArrayList<String> list = cacheTable.get(url);
			if(list != null) {
				TaoLog.Logi(TAG, "cache");
				retList = list;
			} else {
				retList = new ArrayList<String>();
				// URLs containing "bigPipe" carry several APIs in one request, listed as a JSON
				// array in the "apis" query parameter.
				int index = url.indexOf("bigPipe");
				if(index != -1) {
					Uri uri = Uri.parse(url);
					String value = uri.getQueryParameter("apis");
					if(value != null) {
						JSONArray jArray = null;
						try {
							// A malformed array is only printed; jArray stays null and the URL
							// gets an empty key list.
							jArray = JSON.parseArray(value);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if(jArray!=null){
							for (int i = 0; i < jArray.size(); i++) {
								JSONObject jo = jArray.getJSONObject(i);
								StringBuilder temp = new StringBuilder();
								// Each object gives "api:v", just "api" or just "v", depending on
								// which keys it has, and an empty string when it has neither.
								if(jo.containsKey("api")){
									temp.append(jo.get("api") + "");
								}
								if(jo.containsKey("v")){
									if(temp.length() > 0 ){
										temp.append(":");
									}
									temp.append(jo.getString("v"));
								}
								retList.add(temp.toString());
							}
						}
					}
				} else {
					Uri uri = Uri.parse(url);
					String api = uri.getQueryParameter("api");
					String v = uri.getQueryParameter("v");
					String key = null;
					// Here "v" alone gives no key: "?api=mtop.a&v=1.0" yields ["mtop.a:1.0"], and
					// "?api=mtop.a" yields ["mtop.a"].
					if(api != null) {
						key = api;
						if(v != null) {
							key = key + ":" + v;
						}
					}
					if(key != null) {
						retList.add(key);
					}
				}
				if(retList != null) {
					cacheTable.put(url, (ArrayList<String>) retList);
				}
			}
			TaoLog.Logi(TAG, "api:v="+retList);
		}
		return retList;
	}
	
	/**
	 * 解除限流定时任务
	 *
	 */
	static class TaskImpl extends TaskWrapper {
		private long lockedTime;
		public TaskImpl(Object id, long lockedTime) { super(id); this.lockedTime = lockedTime;}
		@Override
		public boolean call() {
			// The task's id must be the LockedEntity to release; any other id does nothing.
			if(id != null && id instanceof LockedEntity) {
				LockedEntity entity = (LockedEntity)id;
				lockedHashtable.remove(entity.key);
				TaoLog.Logd(TAG, "api:v="+entity.key+"解除限流");
			}
			return false;
		}
		
	}
}
