package android.taobao.task;

import android.text.TextUtils;

public abstract class Task {
    long repeat;
    long next;
    long delay;
    
    public abstract void onTask();
    
    /**
     * default return class name + repeat + delay
     * @return
     */
    protected String getIdentity() {
        // Identity is the class plus repeat and delay. For example, a task of class a.B with
        // repeat 0 and delay 5000 gives "class a.B05000".
        return getClass().toString() + repeat + delay;
    }
    
    void reset() {
        next = System.currentTimeMillis() + delay;
    }
    @Override
    public boolean equals(Object obj) {
        if(obj instanceof Task) {
            return TextUtils.equals(getIdentity(), ((Task) obj).getIdentity());
        }
        return super.equals(obj);
    }
}
