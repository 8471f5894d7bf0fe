/*
 * Abstract base for a batch of image URLs that the pool loads for it. start() registers the group
 * with the ImagePool singleton. The pool's scheduler thread then calls scheduleNext on the groups
 * in priority order and reports each result through the listener's feedImage and onProgress. The
 * listener is itself an ImageGroupBase, and without one the pool's results are dropped.
 */
package com.taobao.tao.imagepool;

import android.app.Application;

import java.util.ArrayList;

/**
 * A set of images loaded together by the pool: it hands out the next image to load and is
 * told, through its listener, how each load went.
 */
public abstract class ImageGroupBase {
    protected String m_name;
    protected Application m_context;
    protected int m_priority;       // 0 is served first; a paused group sits at 2
    protected int m_cachePolicy;
    /**
     * The pool reads this when each load ends, and results that arrive while it is null are
     * discarded, not queued.
     */
    ImageGroupBase m_listener;

    public ImageGroupBase(String name, Application context, int priority, int cacheType) {
        m_name = name;
        m_context = context;
        m_priority = priority;
        m_cachePolicy = cacheType;
    }

    public String getGroupName() {
        return m_name;
    }

    public int getCachePolicy() {
        return m_cachePolicy;
    }

    /** Receives feedImage and onProgress for this group's loads; null stops them. */
    public void setImageListener(ImageGroupBase listener) {
        m_listener = listener;
    }

    /** Registers the group with the pool at its priority. */
    public void start() {
        // addGroup records m_priority as it is now, so later changes to the field reach the pool
        // only through groupPriorityChanged.
        ImagePool.instance().addGroup(this);
    }

    public abstract void pause();

    public abstract void resume();

    public abstract void destroy();

    public abstract void clear();

    /** The next image to load, or null when the group has none now. */
    public abstract ScheduleInfo scheduleNext();

    /** res 0: loaded; -2: failed, not to be retried; other: failed. */
    public abstract void feedImage(int res, String URI, int index);

    public abstract void onProgress(String desc, int cur, int total, String URI, int index);

    public abstract void setURIList(ArrayList list);

    public abstract void appendList(ArrayList list);

    public abstract void appendURIList(ArrayList list);

    public abstract void deleteImage(String uri);

    public abstract void setHandlerList(ArrayList list);

    public abstract boolean setActiveWindow(int start, int end);
}
