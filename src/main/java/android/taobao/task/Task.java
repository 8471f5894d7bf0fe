package android.taobao.task;

import android.text.TextUtils;

public abstract class Task {
    long repeat;
    long next;
    long delay;
    
    public abstract void onTask();
    
    /**
     * default return class name; the timing that TaskManager sets is not part of it
     * @return
     */
    protected String getIdentity() {
        // For example, a task of class a.B gives "class a.B".
        return getClass().toString();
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
