/*
 * Keeps listener lists in a map keyed by taskId and type joined with a colon, e.g. task "7" with
 * type 2 gives "7:2". addListener and removeListner edit a list under that list's own lock, while
 * getListener hands back the stored list itself.
 */
package android.taobao.apirequest;

import java.util.ArrayList;
import java.util.Hashtable;

public class SingleMsgCenter {
	public static final int MSG_TYPE_DATAARRIVE = 1;
	public static final int MSG_TYPE_ESTTIME = 2;
	static SingleMsgCenter instance;
	public static synchronized SingleMsgCenter getInstance() {
		if(instance==null) {
			instance = new SingleMsgCenter();
		}
		return instance;
	}

	private SingleMsgCenter() {
	}

	private Hashtable<String, ArrayList<Object>> listenerHashtable = new Hashtable<String, ArrayList<Object>>();

	/**
	 * Removes by equals() and returns false when no list exists for the key.
	 */
	public boolean removeListner(String taskId, int type, Object listener) {
		String key = taskId + ":" + type;
		if (listenerHashtable.containsKey(key)) {
			ArrayList<Object> ls = listenerHashtable.get(key);
			synchronized (ls) {
				return ls.remove(listener);
			}
		}
		return false;
	}

	/**
	 * 注册监听，若taskId或listener为空，则注册失败并返回false。
	 */
	public synchronized boolean addListener(String taskId, int type, Object listener) {
		if (taskId == null || listener == null) {
			return false;
		}
		String key = taskId + ":" + type;
		ArrayList<Object> ls = listenerHashtable.get(key);
		if (ls == null) {
			ls = new ArrayList<Object>();
		}
		synchronized (ls) {
			boolean isFound = false;
			// Duplicates are detected by identity, so an equal but distinct object is added again.
			for (int i = 0; i < ls.size(); i++) {
				if (ls.get(i) == listener) {
					isFound = true;
					break;
				}
			}
			if (isFound == false)
				ls.add(listener);

			// Put back so that a newly created list gets stored.
			listenerHashtable.put(key, ls);
		}
		return true;
	}

	protected synchronized ArrayList<Object> getListener(String taskId, int type) {
		String key = taskId + ":" + type;
		return listenerHashtable.get(key);
	}
}
