/*
 * Keeps one shared registry of pending asynchronous callbacks, keyed by task id. Each callback is
 * wrapped and scheduled with TaskManager under a timeout, so it fires once: either when a push
 * message naming its task id arrives or when the timeout runs out. removeTask and clearTask cancel
 * a callback and fire it at once. Every path goes through doCall, which removes the map entry
 * under the map's lock before invoking the callback, so whichever path comes first wins and later
 * ones only log.
 */
package android.taobao.apirequest;

import android.taobao.taskmanager.Task;
import android.taobao.taskmanager.TaskManager;
import android.taobao.util.TaoLog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.statistic.TBS;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * 异步Mtop任务管理
 * 
 */
public class AsyncMtopTaskMgr implements AsyncPushMsgCallback{
	private static final String TAG="AsyncMtopTaskMgr";
	
	/**
	 * Lazily created singleton; the synchronized getter makes sure concurrent first calls still
	 * get one instance.
	 */
	static AsyncMtopTaskMgr instance=null;
	public static synchronized AsyncMtopTaskMgr getInstance(){
		if(instance==null){
			instance=new AsyncMtopTaskMgr();
		}
		return instance;
	}
	
	/**
	 * Every read and write is synchronized on this map; an entry that is still present means its
	 * callback has not run yet.
	 */
	private Map<String,TaskWrapperImpl> taskMap=new HashMap<String,TaskWrapperImpl>();
	
	private AsyncMtopTaskMgr(){
		
	}
	/**
	 * 移除一个异步任务
	 * @param taskId 任务Id
	 */
	public void removeTask(String taskId){
		TaoLog.Logi(TAG, "[removeTask]移除任务 taskId:"+taskId);
		if(taskId==null)
			return;
		TaskWrapperImpl task=null;
		synchronized (taskMap) {
			task=taskMap.get(taskId);
			if(task!=null){
				if(task.task!=null) 
					task.task.setCancel(true);
				// call() goes through doCall, which takes the same lock again (Java monitors are
				// reentrant) and removes the entry before the callback runs.
				task.call();
				TaskManager.getInstance().removeTask(task);
			}
		}
	}
	/**
	 * 清除所有任务
	 */
	public void clearTask(){
		TaoLog.Logi(TAG, "[clearTask]清除所有任务 ");
		synchronized (taskMap) {
			// task.call()会从taskMap中移除任务，因此遍历副本
			Collection<TaskWrapperImpl> values=new ArrayList<TaskWrapperImpl>(taskMap.values());
			// Unlike removeTask, the wrapper is unscheduled from TaskManager before its callback
			// runs.
			for(TaskWrapperImpl task:values){
				TaskManager.getInstance().removeTask(task);
				if(task!=null){
					if(task.task!=null) 
						task.task.setCancel(true);
					task.call();
				}
			}
			taskMap.clear();
		}
	}
	
	@Override
	public void onPushMessage(String content) {
		TaoLog.Logi(TAG, "[onPushMessage]接收到push消息，服务器任务已经完成 content:"+content);
		//解析
		String taskId=parseTaskId(content);
		
		if(taskId!=null){
			synchronized (taskMap) {
				TaskWrapperImpl task=taskMap.get(taskId);
				if(task==null){
					TaoLog.Logd(TAG, "task is null,没有查到相关任务");
					return;
				}
				task.onPushMsg();
				TaskManager.getInstance().removeTask(task);
			}
		}
	}
	
	/**
	 * Returns null when the content is not JSON, is not a JSON object, or has no "taskId" key;
	 * parse exceptions are swallowed, so onPushMessage simply ignores such messages.
	 */
	private String parseTaskId(String content) {
		Object obj=null;
		String taskId=null;
		try{
		    obj=JSON.parse(content);
		    
		    if(obj!=null && obj instanceof JSONObject){
		    	JSONObject jobj=(JSONObject)obj;
		    	if(jobj!=null){
		    		if(jobj.containsKey("taskId")){
		    			taskId=jobj.getString("taskId");
				    }
		    	}	
		    }
		}catch(Exception e){
			
		}
		TaoLog.Logi(TAG, "push接收到消息taskId:"+taskId+"已经可以获取数据");
		return taskId;
	}


	/**
	 * 添加一个异步任务
	 * @param taskId      任务Id  (用于进行关联)
	 * @param task        异步回调任务，当超时或者push回调的时候进行调用
	 * @param timeout		超时时间 s	
	 */
	public boolean addTask(String taskId,CancelableTask task,int timeout){
		TaoLog.Logi(TAG, "[addTask]加入任务 taskId:"+taskId+" task:"+task+" timeout:"+timeout);
		if(taskId==null || task==null)
			return false;
		TaskWrapperImpl taskWrapper=new TaskWrapperImpl(task,taskId);
		// The timeout is given in seconds and TaskManager takes milliseconds, e.g. 30 becomes
		// 30000; scheduling counts as successful only when addTask returns 0, and only then is the
		// wrapper registered.
		boolean isAdd=(0==TaskManager.getInstance().addTask(taskWrapper,timeout*1000,0L,Task.AUTO_REMOVED | Task.MUST_ACCURATE,TaskManager.FLAG_NEW_TASK));
		
		if(isAdd){
			synchronized (taskMap) {
				taskMap.put(taskId, taskWrapper);
			}
		}
		TaoLog.Logd(TAG, "[addTask] taskId:"+taskId+"isAdd:"+isAdd);
		return isAdd;
	}
	/**
	 * 
	 * 
	 *     当push到或者超时都会回调
	 *
	 */
	public class TaskWrapperImpl extends TaskWrapper {
		private CancelableTask task;
		private String taskId;
		public TaskWrapperImpl(CancelableTask task,String taskId) {
			super(taskId);
			this.task=task;
			this.taskId=taskId;
		}

		@Override
		public boolean call() {
			doCall();
			//超时
			TBS.Ext.commitEvent(29015,taskId);
			return false;
		}
		
		public void onPushMsg() {
			doCall();
			//push到达
			TBS.Ext.commitEvent(29014,taskId);
		}

		private void doCall(){
			TaoLog.Logi(TAG, "接收到超时/完成的消息,发notify,线程可以再去获取结果");
			synchronized (taskMap) {
				// The check and removal happen under the lock, so push, timeout and explicit
				// removal together invoke the callback at most once.
				if(taskMap.get(taskId)!=null){
					taskMap.remove(taskId);
					task.call();
				}else{
					TaoLog.Loge(TAG, "Cannot found task");
				}
			}
		}
	}
}
