package android.taobao.apirequest;

import android.taobao.util.TaoLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Holds cache keys for ApiCache, plus named subgroups that form a tree; invalidating a group
 * deletes its own keys and every key below it.
 */
public class ApiCacheGroup extends ArrayList<String> {

	private static final long serialVersionUID = 6970550683221496218L;

	private HashMap<String, ApiCacheGroup> subGroupHashMap;

	private String groupKey;


	/**
	 * The subgroup map is created lazily, so groups that never get children carry no map.
	 */
	private void initIfNeeded(){
		if(subGroupHashMap == null){
			subGroupHashMap = new HashMap<String, ApiCacheGroup>();
		}
	}
	
	/**
	 * Constructor of ApiCacheGroup
	 * @param groupKey a String contains the key of the group
	 */
	public ApiCacheGroup(String groupKey){
		this.groupKey = groupKey;	
	}

	/**
	 * get the key of the group
	 * @return the key of the group
	 */
	public String getGroupKey(){
		return this.groupKey;
	}

	/**
	 * if the parameter contains in the ArrayList, it will be removed from the ArrayList
	 * and ApiCache.deleteCacheData will be called for it
	 * @param cacheKey an String of the Memory Key for the ApiCache
	 */
	public void invalidCache(String cacheKey){
		// A key that is not in the list does nothing, so repeated calls are harmless.
		if(this.contains(cacheKey)){
			this.remove(cacheKey);
			TaoLog.Logd(this.getClass().getSimpleName(), "invalidatingApiCache: " + this.groupKey + "  cacheKey = \"" + cacheKey + "\"");
			ApiCache.getInstance().deleteCacheData(cacheKey, 0);
		}
	}

	/**
	 * if the parameter doesn't contain in the ArrayList, it will be added in to ArrayList.
	 * @param cacheKey an String of the Memory Key for the ApiCache
	 */
	public void addApiCache(String cacheKey){
		// The contains check keeps each key at most once; it is a linear scan of the list.
		if(!this.contains(cacheKey)){
			this.add(cacheKey);
		}
	}

	/**
	 * return the SubGroup in HashMap named as the parameter
	 * @param groupKey an String of the name of the SubGroup
	 * @return return the SubGroup in the HashMap named as the parameter
	 */
	public ApiCacheGroup getSubGroup(String groupKey){
		// Even a plain lookup creates the map; returns null when no subgroup has that key.
		initIfNeeded();
		return subGroupHashMap.get(groupKey);
	}

	/**
	 * add a ApiCacheGroup into the HashMap.
	 * the key of HashMap is groupKey of the ApiCacheGroup.
	 * @param apiCacheGroup the ApiCacheGroup will be added into HashMap 
	 */
	public void addApiCacheGroup(ApiCacheGroup apiCacheGroup){
		initIfNeeded();
		if(apiCacheGroup != null){
			// A subgroup with the same key replaces the earlier one, whose keys are then no longer
			// reached by invalidation.
			subGroupHashMap.put(apiCacheGroup.getGroupKey(), apiCacheGroup);
		}
	}

	/**
	 * this method use to delete caches. if the parameter group is a subgroup of this group, then invalid the subgroup.
	 * @param group a String value, if the SubGroup is existed, the SubGroup.invalidAllCache method will be called
	 */
	public void invalidCacheGroup(String group){
		if(subGroupHashMap == null)
			return;
		// Only direct children are searched; a deeper group has to be reached through its parent.
		ApiCacheGroup apiCacheGroup = subGroupHashMap.get(group);
		if(apiCacheGroup != null){	
			apiCacheGroup.invalidAllCache();
		}
	}

	/**
	 * Builds a log path from the root, e.g. root "a" gives "./a" and its child "b" gives "./a/b".
	 */
	private void invalidAllCache(String parent){
		if(parent == null)
			parent = "./" + groupKey;
		else {
			parent += "/" + groupKey;
		}
		for(String cacheKey: this){
			TaoLog.Logd(this.getClass().getSimpleName(), "invalidatingApiCache: " + parent + "  cacheKey = \"" + cacheKey + "\"");
			ApiCache.getInstance().deleteCacheData(cacheKey, 0);
		}
		// Subgroups stay registered after this and are only emptied, so they can be filled again.
		this.clear();
		if(subGroupHashMap == null)
			return;
		Set<String> groupSet = subGroupHashMap.keySet();
		for(String subGroup: groupSet){
			ApiCacheGroup apiCacheGroup = subGroupHashMap.get(subGroup);
			if(apiCacheGroup != null){
				// The recursion has no visited check, so the subgroups must not form a cycle.
				apiCacheGroup.invalidAllCache(parent);
			}
		}	
	}

	public void printMemoryStorageStructure(){
		TaoLog.Logd(this.getClass().getSimpleName(), "Start print ApiCacheGroup Structure:");
		printMemoryStorageStructure(null);
		TaoLog.Logd(this.getClass().getSimpleName(), "Finished print ApiCacheGroup Structure");
	}

	private void printMemoryStorageStructure(String parent){
		if(parent == null)
			parent = "./" + groupKey;
		else {
			parent += "/" + groupKey;
		}
		for(String cacheKey: this){
			TaoLog.Logd(this.getClass().getSimpleName(), parent + "  cacheKey = \"" + cacheKey + "\"");
		}
		if(subGroupHashMap == null)
			return;
		Set<String> groupSet = subGroupHashMap.keySet();
		for(String subGroup: groupSet){
			ApiCacheGroup apiCacheGroup = subGroupHashMap.get(subGroup);
			if(apiCacheGroup != null){
				apiCacheGroup.printMemoryStorageStructure(parent);
			}
		}	
	}
	
	public void invalidAllCache(){
		invalidAllCache(null);
	}
}
