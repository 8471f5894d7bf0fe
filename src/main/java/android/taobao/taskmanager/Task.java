/*
 * Base class for tasks the scheduler in this package runs: subclasses implement call and may
 * override onStop, onResume and onRemove. The manager reads and writes the package-private timing
 * fields and the atomic state, attribute bits and run count from its own threads. Equality and
 * hash use only the class name, so the manager treats all instances of one class as the same task.
 */
package android.taobao.taskmanager;

import android.text.TextUtils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Task，有声明周期，onRemove在对应主线程回调，call在子线程里面回调
 * 
 */
public abstract class Task {
    /**
     * 永久存在的Task，调用stop方法时不会被挂起
     */
    public static final int PERMANENT = 0x01;
    /**
     * 当有网络的时候才执行该Task，会阻塞，直到网络可用才会执行
     */
    public static final int MUST_NETWORK = 0x02;
    /**
     * 上次执行成功后，是否立即删除
     */
    public static final int AUTO_REMOVED = 0x04;
    /**
     * 该Task是准时执行任务
     */
    public static final int MUST_ACCURATE = 0x08;
    
    static final int STATE_PENGDING = 0;
    static final int STATE_RUNNING = 1;
    static final int STATE_STOP = 2;
    static final int STATE_FINISHED = 3;
    long repeat = 0;
    long next = 0;
    long delay = 0;
    AtomicInteger state = new AtomicInteger(STATE_PENGDING);
    /**
     * Bit mask of the public flags, e.g. PERMANENT | AUTO_REMOVED is 5; the is* methods each test
     * one bit.
     */
    AtomicInteger attribut = new AtomicInteger(0);
    /**
     * Number of finished call runs; a task with repeat 0 is run again only while this is below 1.
     */
    AtomicInteger count = new AtomicInteger(0);

    /**
     * 执行体<br>
     * 子线程回调
     */
    public abstract boolean call();

    /**
     * stop方法触发<br>
     * 主线程回调
     */
    protected void onStop() {};

    /**
     * resume方法触发<br>
     * 主线程回调
     */
    protected void onResume() {};

    /**
     * removeTask方法触发<br>
     * 主线程回调
     */
    protected void onRemove() {};

    @Override
    public boolean equals(Object obj) {
        // Any non-null object whose class has the same name is equal, even one that is not a Task.
        if (obj != null) {
            return TextUtils.equals(getClass().getName(), obj.getClass()
                    .getName());
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return getClass().getName().hashCode();
    }

    boolean isPermanent() {
        return (attribut.get() & PERMANENT) > 0;
    }

    boolean isMustNetwork() {
        return (attribut.get() & MUST_NETWORK) > 0;
    }

    boolean isAutoRemoved() {
        return (attribut.get() & AUTO_REMOVED) > 0;
    }

    boolean isMustAccurate() {
        return (attribut.get() & MUST_ACCURATE) > 0;
    }
}
