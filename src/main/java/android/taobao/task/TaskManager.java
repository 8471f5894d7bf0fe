/*
 * Runs tasks at requested times with one RTC alarm whose broadcast comes back to this receiver.
 * addTask stores the timing on the queued task, reusing an equal task that is already queued, then
 * scheduleAlarm sorts by next fire time and arms the alarm. onReceive starts each task due within
 * 30 seconds on a new thread, drops one-shot tasks or moves repeating ones forward, and re-arms;
 * the single instance keeps the Context from the first getInstance call.
 */
package android.taobao.task;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.taobao.common.SDKConfig;
import android.taobao.util.TaoLog;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class TaskManager extends BroadcastReceiver implements Comparator<Task>{
    private static final String ACTION_START_TASK_MSG_PREFIX = "action_start_task_msg";
    private static String ACTION_START_TASK_MSG;
    private static final String TAG = "TaskManager";
    /**
     * One minute: the window for batching tasks onto one alarm, and half of it is how far ahead
     * onReceive treats a task as due.
     */
    private static final long RANGE = 60 * 1000L;
    
	private static TaskManager sInstance;
	private Context mContext;
    private AlarmManager mAM;
    private PendingIntent mPI;
    private Vector<Task> mTasks;
	
	private TaskManager(Context context) {
		mContext = context;
		ACTION_START_TASK_MSG = ACTION_START_TASK_MSG_PREFIX + SDKConfig.getInstance().getGlobalAppkey();
		IntentFilter filter = new IntentFilter(ACTION_START_TASK_MSG);
		mContext.registerReceiver(this , filter);
		mAM = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(ACTION_START_TASK_MSG);
		// Request code 0 with FLAG_UPDATE_CURRENT gives one reusable PendingIntent, so each
		// mAM.set replaces the earlier alarm.
		mPI = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mTasks = new Vector<Task>();
	}
	
	public static TaskManager getInstance(Context context) {
		if(sInstance == null) {
			sInstance = new TaskManager(context);
		}
		return sInstance;
	}
	
	/**
	 * 添加单次执行Task
	 * @param task
	 * @param time
	 */
	public void addTask(Task task, long time) {
		if(task == null) {
			return ;
		}
		Task target = null;
		for(Task tmp : mTasks) {
			if(tmp.equals(task)) {
				target = tmp;
				break;
			}
		}
		if(target == null) {
			target = task;
			mTasks.add(task);
		}
		// next is absolute wall time, e.g. time 5000 at now 1,000,000 gives 1,005,000; this
		// overload leaves repeat as it was, so an equal task queued as repeating keeps repeating.
		target.next = System.currentTimeMillis() + time;
		target.delay = time;
		scheduleAlarm();
	}
	/**
	 * 添加重复执行Task
	 * @param task
	 * @param start  多久后开始执行
	 * @param repeat  隔多久重复执行
	 */
	public void addTask(Task task, long start, long repeat) {
		if(task == null) {
			return ;
		}
		Task target = null;
		for(Task tmp : mTasks) {
			if(tmp.equals(task)) {
				target = tmp;
				break;
			}
		}
		if(target == null) {
			target = task;
			mTasks.add(task);
		}
		target.next = System.currentTimeMillis() + start;
		target.repeat = repeat;
		target.delay = start;
		scheduleAlarm();
	}
	
	public void removeTask(Task task) {
		// Vector.remove matches by equals, so the first queued task with the same identity is the
		// one removed.
		mTasks.remove(task);
		if(mTasks.size() == 0) {
			mAM.cancel(mPI);
		}
	}
	
	/**
	 * Example at now 0 with tasks due at 10000, 40000 and 90000: l = 10000, 40000 is under l +
	 * RANGE so r = 40000, 90000 ends the loop, and the alarm is set for the midpoint 25000.
	 */
	private void scheduleAlarm() {
		long r = 0, l = 0;
		Collections.sort(mTasks, this);
		long time = System.currentTimeMillis();
		boolean expire = false;
		for(Task task : mTasks) {
			if(task == null) {
				continue;
			}
			if(task.next <= time) {
				expire = true;
				continue;
			}
			if(l == 0) {
				l = task.next;
				continue;
			}
			if(task.next < l + RANGE) {
				r = task.next;
			} else {
				break;
			}
		}
		if(l != 0) {
			if(r == 0) {
				mAM.set(AlarmManager.RTC, l, mPI);
			} else {
				mAM.set(AlarmManager.RTC, (l + r) / 2, mPI);
			}
		} else if(expire) {
			// Only overdue tasks remain: 100 ms after the epoch is in the past, so the alarm fires
			// at once.
			mAM.set(AlarmManager.RTC, 100L, mPI);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if(ACTION_START_TASK_MSG.equals(action)) {
			TaoLog.Logd(TAG, "onReceive " + ACTION_START_TASK_MSG);
			// 深拷贝
			Task[] array = new Task[mTasks.size()];
			// Walking a copy means removeTask inside the loop changes only the Vector, not the
			// array being iterated.
			mTasks.toArray(array);
			for(final Task task : array) {
				if(task == null) {
					continue;
				}
				long time = System.currentTimeMillis();
				// Continuing the example, at 25000 both 10000 and 40000 are within 30000 and run,
				// while 90000 waits for the next alarm.
				if(task.next - time <= RANGE / 2) {
					new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                task.onTask();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
					if(task.repeat == 0) {
						removeTask(task);
					} else {
					    // The next run counts from now, not from the previous next.
					    task.next = System.currentTimeMillis() + task.repeat;
					}
				}
			}
			scheduleAlarm();
		}
	}

	@Override
	public int compare(Task l, Task r) {
		return Long.compare(l.next, r.next);
	}

}
