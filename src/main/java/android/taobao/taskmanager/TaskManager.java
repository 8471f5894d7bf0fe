/*
 * Schedules Task objects with one RTC alarm and a dedicated looper thread, running each call on a
 * ThreadPage pool. Methods that change the queue hold this object's lock and call schedule, which
 * posts a message to the looper; doSchedule picks the wake time and arms the alarm, the alarm
 * broadcast reaches onReceive, which posts a call message, and doCall hands due tasks to the pool.
 * Each finished call posts a done message back to the looper, where taskDone finishes, removes or
 * reschedules the task. Stop, resume and remove callbacks reach the main looper through
 * mMainHandler, and a nested receiver tracks connectivity for MUST_NETWORK tasks.
 */
package android.taobao.taskmanager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.taobao.common.SDKConfig;
import android.taobao.threadpool2.ThreadPage;
import android.taobao.util.TaoLog;
import android.text.TextUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * TaskManager，Task调度器，提供添加，删除，暂停，恢复Task的接口<br>
 * MAX_TASK_COUNT，TASK最大数量，默认32个<br>
 * RANGE, 调度器最长唤醒时间<br>
 * CALL_THREAD_MAX_COUNT, 最大任务执行线程并发数<br>
 */
public class TaskManager extends BroadcastReceiver implements Comparator<Task>{
    /**
     * addTask 传入参数错误
     */
    public static final int TASK_ILLEGAL_ARGUMENT = -1;
    /**
     * addTask 异常，任务队列已满
     */
    public static final int TASK_OVER_MAX_COUNT = -2;
    /**
     * removeTask 异常，任务不存在队列里面
     */
    public static final int TASK_NOT_EXIST = -3;
    /**
     * addTask 异常，任务已经存在
     */
    public static final int TASK_ALREADY_EXIST = -4;
    /**
     * 添加Task的时候，如果Task已经存在，则更新它
     */
    public static final int FLAG_UPDATE_CURRENT_TASK = 1;
    /**
     * 添加Task的时候，如果Task已经存在，则失败->TASK_ALREADY_EXIST
     */
    public static final int FLAG_NEW_TASK = 2;
    private static final String ACTION_START_TASK_MSG_PREFIX = "action_start_task_msg";
    /**
     * Built in the constructor from the app key; onReceive reacts only to this action.
     */
    private static  String ACTION_START_TASK_MSG;
    private static final String TAG = "TaskManager";
    /**
     * One minute: tasks due within this window after the chosen wake time share one alarm and are
     * run early by doCall.
     */
    private static final long RANGE = 60 * 1000L;
    private static final int MAX_TASK_COUNT = 32;
    /**
     * SCHEDULE, CALL_TASK, QUIT and TASK_DONE are handled by mSchedulHandler on the looper thread;
     * REMOVE_TASK, STOP_TASK and RESUME_TASK by mMainHandler.
     */
    private static final int MSG_WHAT_SCHEDULE = 0x64;
    private static final int MSG_WHAT_CALL_TASK = 0x65;
    private static final int MSG_WHAT_REMOVE_TASK = 0x67;
    private static final int MSG_WHAT_STOP_TASK = 0x68;
    private static final int MSG_WHAT_RESUME_TASK = 0x69;
    private static final int MSG_WHAT_QUIT = 0x6A;
    private static final int MSG_WHAT_TASK_DONE = 0x6B;
    private static final int CALL_THREAD_MAX_COUNT = 4;
    
    /**
     * Read at construction, so SDKConfig must already hold the global context when getInstance is
     * first called.
     */
    private Context mContext = SDKConfig.getInstance().getGlobalContext();
    private AlarmManager mAM;
    private PendingIntent mPI;
    private List<Task> mTasks;
    private Handler mSchedulHandler;
    private Handler mMainHandler;
    private Thread mLoopThread;
    private NetworkReceiver mNetworkReceiver;
    private ThreadPage mThreadPage;
    /**
     * Set when schedule runs before the looper thread has created mSchedulHandler; that thread
     * then posts the pending schedule itself.
     */
    private AtomicBoolean mInitSchule;
    /**
     * Wake time of the armed alarm; doSchedule skips re-arming for the same time, and onReceive
     * clears it so that time can be set again.
     */
    private long mNextTime;//预定唤醒时间
    
    /**
     * The JVM creates the instance when getInstance first touches this holder class; destroy sets
     * it to null and nothing recreates it, so getInstance then returns null.
     */
    private static class TaskManagerHolder {
        public static TaskManager sInstance = new TaskManager();
    }

    private TaskManager() {
        // 生成启动广播router 并且进行注册
        if (TextUtils.isEmpty(SDKConfig.getInstance().getGlobalAppkey())) {
            // Without an app key a random suffix still gives the action a name of its own.
            ACTION_START_TASK_MSG = ACTION_START_TASK_MSG_PREFIX + ":" + new Random().nextInt();
        } else {
            ACTION_START_TASK_MSG = ACTION_START_TASK_MSG_PREFIX + ":" + SDKConfig.getInstance().getGlobalAppkey();
        }
        
        IntentFilter filter = new IntentFilter( ACTION_START_TASK_MSG);
        mContext.registerReceiver(this ,filter);
        mAM = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        // 设置启动广播
        Intent intent =new Intent(ACTION_START_TASK_MSG );
        // Request code 0 with FLAG_UPDATE_CURRENT gives one reusable PendingIntent, so each
        // mAM.set replaces the earlier alarm.
        mPI = PendingIntent.getBroadcast(mContext,0 ,intent ,PendingIntent.FLAG_UPDATE_CURRENT);
        // 设置数据结构
        mTasks = new Vector<Task>();
        
        mInitSchule = new AtomicBoolean( false );
        
        // 启动Looper线程进行消息处理
        mLoopThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                // Created after Looper.prepare on this thread, so its messages run here; until
                // this assignment mSchedulHandler is null and schedule only sets mInitSchule.
                mSchedulHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.what == MSG_WHAT_SCHEDULE) {
                            doSchedule();
                        } else if (msg.what == MSG_WHAT_CALL_TASK) {
                            doCall();
                        } else if (msg.what == MSG_WHAT_QUIT) {
                            Looper.myLooper().quit();
                        } else if(msg.what == MSG_WHAT_TASK_DONE) {
                            if(msg.obj != null && msg.obj instanceof Task) {
                                // arg1 carries whether the run counts as done, as set by the pool
                                // runnable in doCall.
                                taskDone((Task)msg.obj, msg.arg1 > 0);
                            }
                        }
                    }
                };
                // Picks up a schedule request made before mSchedulHandler existed; schedule() holds
                // the same lock, so a request cannot fall between the handler and this check.
                synchronized (TaskManager.this) {
                    if(mInitSchule.get()) {
                        schedule();
                        mInitSchule.set(false);
                    }
                }
                Looper.loop();
            }
        }, "task_manager_thread");
        mLoopThread.setPriority(Thread.MIN_PRIORITY);
        mLoopThread.setDaemon(true);
        mLoopThread.start();
        
        // 主线程进行MSG分发
        mMainHandler = new Handler(mContext.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_WHAT_REMOVE_TASK) {
                    if(msg.obj != null && msg.obj instanceof Task) {
                        ((Task)msg.obj).onRemove();
                    }
                } else if(msg.what == MSG_WHAT_STOP_TASK) {
                    if(msg.obj != null && msg.obj instanceof Task) {
                        ((Task)msg.obj).onStop();
                    }
                } else if(msg.what == MSG_WHAT_RESUME_TASK) {
                    if(msg.obj != null && msg.obj instanceof Task) {
                        ((Task)msg.obj).onResume();
                    }
                }
            }
        };
        
        // 监控网络，判断Task的Callable状态
        mNetworkReceiver = new NetworkReceiver();
        // Connectivity change broadcasts keep NetworkReceiver.mIsConnected current.
        filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        mContext.registerReceiver( mNetworkReceiver , filter );
        
        // 设置调用线程池
        mThreadPage = new ThreadPage(Thread.MIN_PRIORITY);
        mThreadPage.setSimulTask(CALL_THREAD_MAX_COUNT);
    }

    public static TaskManager getInstance() {
        return TaskManagerHolder.sInstance;
    }

    /**
     * 添加单次执行Task, 有相同task则更新它
     * @param task
     * @param time
     * @return TASK_OVER_MAX_COUNT TASK_ILLEGAL_ARGUMENT 0
     */
    public int addTask(Task task, long time) {
        // repeat 0 makes a one-shot task.
        return addTask(task, time, 0);
    }
    
    /**
     * 添加重复执行Task, 有相同task则更新它
     * @param task
     * @param start  多久后开始执行
     * @param repeat  隔多久重复执行
     * @return TASK_OVER_MAX_COUNT TASK_ILLEGAL_ARGUMENT 0
     */
    public int addTask(Task task, long start, long repeat) {
        return addTask(task, start, repeat, 0);
    }
    
    /**
     * 添加重复执行Task，有相同task则更新它
     * @param task
     * @param start    多久后开始执行
     * @param repeat   隔多久重复执行
     * @param attribut PERMANENT MUST_NETWORK AUTO_REMOVED MUST_ACCURATE
     * @return TASK_OVER_MAX_COUNT TASK_ILLEGAL_ARGUMENT 0
     */
    public int addTask(Task task, long start, long repeat , int attribut) {
    	// FLAG_UPDATE_CURRENT_TASK means an equal queued task is updated in place instead of
    	// failing.
    	return addTask(task, start, repeat, attribut, FLAG_UPDATE_CURRENT_TASK);
    }
    
    /**
     * 添加重复执行Task
     * @param task
     * @param start    多久后开始执行
     * @param repeat   隔多久重复执行
     * @param attribut PERMANENT MUST_NETWORK AUTO_REMOVED MUST_ACCURATE
     * @param flag     更新当前Task或者是新Task，更新的情况下不会改变原来的回调
     * @return TASK_OVER_MAX_COUNT TASK_ILLEGAL_ARGUMENT TASK_ALREADY_EXIST 0
     */
    public synchronized int addTask(Task task, long start, long repeat , int attribut, int flag) {
        // Times are relative milliseconds; start 0 makes the task due at once.
        if (task == null || start < 0 || repeat < 0 || attribut < 0) {
             return TASK_ILLEGAL_ARGUMENT;
        }
        // Checked before the duplicate lookup, so with 32 queued tasks even an update of a queued
        // one returns TASK_OVER_MAX_COUNT.
        if (mTasks.size() >= MAX_TASK_COUNT) {
            return TASK_OVER_MAX_COUNT;
        }
        // contains uses Task.equals, so unless the flag asks for an update, any queued task of the
        // same class makes this return TASK_ALREADY_EXIST.
        if(flag != FLAG_UPDATE_CURRENT_TASK && mTasks.contains(task)) {
            return TASK_ALREADY_EXIST;
        }
        // Timing goes on the passed object even when doAddTask then copies it onto an equal queued
        // task.
        task.next = System.currentTimeMillis() + start;
        task.repeat = repeat;
        task.delay = start;
        task.attribut.set(attribut);
        return doAddTask(task, flag);
    }
    
    /**
     * With FLAG_UPDATE_CURRENT_TASK the queued equal task keeps its identity and callbacks and
     * takes the new settings; with FLAG_NEW_TASK the exact object must not be queued; any other
     * flag just appends.
     */
    private int doAddTask(Task task, int flag) {
        boolean needAdd = true;
        if(flag == FLAG_UPDATE_CURRENT_TASK) {
            Task current = null;
            // 深拷贝
            Task[] tasks = new Task[mTasks.size()];
            mTasks.toArray(tasks);
            for (Task tmp : tasks) {
                if (tmp.equals(task)) {
                    current = tmp;
                    break;
                }
            }
            if(current != null) {
                current.next = task.next;
                current.delay = task.delay;
                current.repeat = task.repeat;
                // Shares the AtomicInteger object itself, so the passed task and the queued one
                // now see the same attribute bits.
                current.attribut = task.attribut;
                // Back to pending with a zero count, so a finished, stopped or already-run
                // one-shot task becomes eligible again.
                current.state.set(Task.STATE_PENGDING);
                current.count.set(0);
                task = current;
                needAdd = false;
            }
        } else if(flag == FLAG_NEW_TASK) {
            // 深拷贝
            Task[] tasks = new Task[mTasks.size()];
            mTasks.toArray(tasks);
            for (Task tmp : tasks) {
                if (tmp == task) {
                    return TASK_ALREADY_EXIST;
                }
            }
        }
        
        if(needAdd) {
            mTasks.add(task);
        }
        schedule();
        return 0;
    }

    /**
     * 删除Task<br>
     * 会触发onRemove回调
     * @param task 需要被删除的Task
     */
    public synchronized int removeTask(Task task) {
        // Reschedules only when something was actually removed.
        int ret = _removeTask(task);
        if( ret == 0 ){
            schedule();
        }
        return ret;
    }
    
    /**
     * Matches by identity, not equals. Returns TASK_ILLEGAL_ARGUMENT for null.
     */
    private int _removeTask(Task task) {
        if(task == null) {
            return TASK_ILLEGAL_ARGUMENT;
        }
        int index = 0;
        // 深拷贝
        Task[] tasks = new Task[mTasks.size()];
        mTasks.toArray(tasks);
        for(Task tmp : tasks) {
            if(tmp == task) {
                // Every change to mTasks happens under this object's lock, which both callers
                // hold, so the snapshot index is the Vector index.
                mTasks.remove(index);
                // FINISHED makes doSchedule and doCall skip the task if it is still in a snapshot
                // they are walking.
                task.state.set(Task.STATE_FINISHED);
                notifyTask(task, MSG_WHAT_REMOVE_TASK);
                if (mTasks.size() == 0) {
                    // With the queue empty there is nothing left for the alarm to wake.
                    mAM.cancel(mPI);
                }
                return 0;
            }
            index++;
        }
        return TASK_NOT_EXIST;
    }
    
    void notifyTask(Task task, int what) {
        if(mMainHandler != null) {
            Message msg = Message.obtain();
            msg.what = what;
            msg.obj = task;
            mMainHandler.sendMessage(msg);
        }
    }
    
    /**
     * 恢复Task
     */
    public synchronized void resume() {
        Task[] tasks = new Task[mTasks.size()];
        mTasks.toArray(tasks);
        for(Task task : tasks) {
            // Only stopped tasks come back; their old next is kept, so one already overdue makes
            // doSchedule wake in 100 ms.
            if(task.state.get() == Task.STATE_STOP) {
                task.state.set(Task.STATE_PENGDING);
                notifyTask(task, MSG_WHAT_RESUME_TASK);
            }
        }
        schedule();
    }
    
    /**
     * 挂起Task，该接口不会终止正在执行的Task
     */
    public synchronized void stop() {
        Task[] tasks = new Task[mTasks.size()];
        mTasks.toArray(tasks);
        for(Task task : tasks) {
            // Permanent tasks and tasks that are not pending are left alone; a running task keeps
            // running, and taskDone later sets its state regardless of this stop.
            if(!task.isPermanent() && task.state.get() == Task.STATE_PENGDING) {
                task.state.set(Task.STATE_STOP);
                notifyTask(task, MSG_WHAT_STOP_TASK);
            }
        }
        schedule();
    }
    
    /**
     * 销毁TaskManager，会将所有的任务冲队列里面删除
     */
    public synchronized void destroy() {
        Task[] tasks = new Task[mTasks.size()];
        mTasks.toArray(tasks);
        for (Task task : tasks) {
            task.state.set(Task.STATE_FINISHED);
            notifyTask(task, MSG_WHAT_REMOVE_TASK);
        }
        mTasks.clear();
        if(mSchedulHandler != null) {
            // Handled in order on the looper, so messages posted before it still run.
            mSchedulHandler.sendEmptyMessage(MSG_WHAT_QUIT);
        }
        mContext.unregisterReceiver(mNetworkReceiver);
        mContext.unregisterReceiver(this);
        mAM.cancel(mPI);
        mThreadPage.destroy();
        TaskManagerHolder.sInstance = null;
    }
    
    /**
     * Only posts a message; the work happens in doSchedule on the looper thread, and the lock
     * pairs this check with the constructor's check of mInitSchule.
     */
    private synchronized void schedule() {
        if(mSchedulHandler != null) {
            TaoLog.Logd(TAG, "send schedule");
            mSchedulHandler.sendEmptyMessage(MSG_WHAT_SCHEDULE);
        } else {
            mInitSchule.set(true);
        }
    }
    
    /**
     * Picks the wake time from eligible tasks in next order: 100 ms from now if any is overdue,
     * otherwise the earliest, unless a MUST_ACCURATE task falls within RANGE after it, which moves
     * the wake time to that task. Example at now 0 with A due at 10 s and B at 40 s: neither
     * accurate gives a wake at 10 s where doCall runs both; B accurate gives a wake at 40 s and A
     * runs 30 s late.
     */
    private void doSchedule() {
        TaoLog.Logd(TAG, "doSchedule");
        long next = 0;
        synchronized (this) {
            // Sorted under the lock because add and remove change the Vector under the same lock.
            Collections.sort(mTasks, this);
        }
        long time = System.currentTimeMillis();
        // 深拷贝
        Task[] tasks = new Task[mTasks.size()];
        mTasks.toArray(tasks);
        for(Task task : tasks) {
            if(task == null) {
                continue;
            }
            if(task.state.get() != Task.STATE_PENGDING) {
                continue;
            }
            // Skips one-shot tasks that have already run once.
            if(!(task.repeat > 0 || task.count.get() < 1)) {
                continue;
            }
            if(task.isMustNetwork()) {
                if(!mNetworkReceiver.mIsConnected) {
                    continue;
                }
            }
            if(task.next <= time) {
                // 已过期的Task，100ms后唤醒
                TaoLog.Logd(TAG, "expire:" + task.next);
                // An overdue eligible task wins over every later one.
                next = time + 100;
                break;
            }
            if(next == 0) {
                next = task.next;
                if(task.isMustAccurate()) {
                    break;
                }
            } else {
                if(task.next < next + RANGE) {
                    if(task.isMustAccurate()) {
                        next = task.next;
                        break;
                    }
                } else {
                    break;
                }
            }
        }
        // Re-arms only when the time changes; with no eligible task the earlier alarm stays as it
        // was.
        if( next != 0 && mNextTime != next ) {
            Date date = new Date();
            date.setTime(next);
            TaoLog.Logd(TAG, "next time:" + date.toLocaleString());
            mNextTime = next;
            mAM.cancel(mPI);
            mAM.set(AlarmManager.RTC, mNextTime, mPI);
        }
    }
    
    /**
     * Starts every pending task due within RANGE from now, except MUST_ACCURATE tasks not yet due
     * and MUST_NETWORK tasks while offline, then reschedules. RUNNING is set before the hand-off
     * so later doCall and doSchedule passes skip the task until taskDone.
     */
    private void doCall() {
        // 深拷贝
        Task[] tasks = new Task[mTasks.size()];
        mTasks.toArray(tasks);
        for(final Task task : tasks) {
            long time = System.currentTimeMillis();
            if(task == null) {
                continue;
            }
            if(task.state.get() != Task.STATE_PENGDING) {
                continue;
            }
            // E.g. a task due 90 s from now waits, while one due 50 s from now runs early.
            if( task.next - time > RANGE ) {
                continue;
            }
            if(task.isMustAccurate()) {
                if(task.next > time) {
                    continue;
                }
            }
            if(task.isMustNetwork()) {
                if(!mNetworkReceiver.mIsConnected) {
                    continue;
                }
            }
            task.state.set(Task.STATE_RUNNING);
            // 异步执行CALL
            mThreadPage.execute(new Runnable() {
                @Override
                public void run() {
                    boolean done = task.call();
                    // A one-shot run always counts as done, whatever call returned.
                    if(task.repeat <= 0) {
                        done = true;
                    }
                    // Incremented on the pool thread before the done message is sent, so
                    // doSchedule's count check sees this run.
                    task.count.getAndIncrement();
                    // Looper 线程进行回调
                    if(mSchedulHandler != null) {
                        Message msg = Message.obtain();
                        msg.what = MSG_WHAT_TASK_DONE;
                        msg.obj = task;
                        msg.arg1 = done ? 1 : 0;
                        mSchedulHandler.sendMessage(msg);
                    }
                }
            }, 1);
        }
        schedule();
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(ACTION_START_TASK_MSG.equals(action)) {
            TaoLog.Logd(TAG, "onReceive " + ACTION_START_TASK_MSG);
            if( mSchedulHandler != null ){
                // Cleared so doSchedule arms again even for the same time; without a looper
                // handler the alarm is ignored.
                mNextTime = 0;
                mSchedulHandler.sendEmptyMessage( MSG_WHAT_CALL_TASK );
            }
        }
    }

    /**
     * Counts the device as connected when the Wi-Fi or mobile network reports CONNECTED;
     * mIsConnected stays false until the first broadcast arrives.
     */
    private class NetworkReceiver extends BroadcastReceiver {
        boolean mIsConnected = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            // get the action
            String action = intent.getAction();
            String strOtherNwInfo = intent.getStringExtra("reason");
            TaoLog.Logd(TAG, "NetworkChangeListener action:" + action + "---" + strOtherNwInfo);
            // get the connect
            ConnectivityManager connManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (null == connManager) {
                return;
            }
            // get the network info
            NetworkInfo info = null;
            NetworkInfo.DetailedState wifiState;
            NetworkInfo.DetailedState mobileState;
            boolean connected = false;
            info = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (null != info) {
                wifiState = info.getDetailedState();
                if (NetworkInfo.DetailedState.CONNECTED == wifiState) {
                    connected = true;
                }
            }
            info = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (null != info) {
                mobileState = info.getDetailedState();
                if (NetworkInfo.DetailedState.CONNECTED == mobileState) {
                    connected = true;
                }
            }
            mIsConnected = connected;
            // Only gaining a connection reschedules; on loss, MUST_NETWORK tasks are simply
            // skipped by doSchedule and doCall.
            if(connected) {
                schedule();
            }
        }
    }
    
    /**
     * Runs on the looper thread. A done run finishes the task, and AUTO_REMOVED also removes it
     * with onRemove; otherwise the finished task stays queued until removed or re-added. A
     * repeating task whose call returned false runs again repeat ms from now, e.g. repeat 60000 at
     * now T gives next T + 60000.
     */
    private synchronized void taskDone( Task task, boolean done ){
        if( done ){
            task.state.set( Task.STATE_FINISHED );
            if( task.isAutoRemoved() ){
                _removeTask(task);
            }
        } else {
            task.state.set( Task.STATE_PENGDING );
            if( task.repeat <= 0 ){
                task.state.set( Task.STATE_FINISHED );
                task.next = 0;
            } else {
                task.next = System.currentTimeMillis() + task.repeat;
                task.state.set( Task.STATE_PENGDING );
                schedule();
            }
        }
    }

    /**
     * Ascending order puts the earliest next first, which the early breaks in doSchedule rely on.
     */
    @Override
    public int compare(Task l, Task r) {
        // 直接相减转int会溢出（如已结束Task的next为0）
        return l.next < r.next ? -1 : (l.next == r.next ? 0 : 1);
    }

}
