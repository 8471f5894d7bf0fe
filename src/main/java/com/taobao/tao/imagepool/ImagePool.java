/*
 * Serves image loads for registered groups from one daemon scheduler thread. It asks the groups,
 * lowest priority number first, for their next image, keeps at most three downloads running
 * through ApiRequestMgr, and merges requests for the same URL into one Load. When a download ends,
 * the Load writes the bytes to a per-policy cache directory, decodes them into an access-ordered
 * memory cache and reports the result to every waiting group. mGroups guards the group list,
 * priorities, running loads, failure counts and wake-up counter, while mMemCache guards the memory
 * cache and its byte total.
 */
package com.taobao.tao.imagepool;

import android.app.Application;
import android.graphics.Bitmap;
import android.taobao.apirequest.ApiID;
import android.taobao.apirequest.ApiProperty;
import android.taobao.apirequest.ApiRequestMgr;
import android.taobao.apirequest.ApiResult;
import android.taobao.apirequest.AsyncDataListener;
import android.taobao.httpresponsecache.compat.Charsets;
import android.taobao.httpresponsecache.compat.MD5;
import android.taobao.httpresponsecache.compat.Strings;
import android.taobao.util.TaoLog;

import com.taobao.tao.imagepool.utility.BitmapHelperFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Loads the images that the started groups ask for, by group priority, and keeps them in a
 * memory cache and on disk (app cache dir, one directory per cache policy).
 */
public class ImagePool {
    private static final String TAG = "TaoSdk.ImgPool";
    /**
     * Cap on the entries in mLoading; the scheduler blocks while this many downloads are running.
     */
    private static final int MAX_LOADING = 3;
    /**
     * Number of retryable failures a URL may have before the error becomes final: the first two
     * report -1 and the third reports -2.
     */
    private static final int MAX_TRIES = 3;
    /** idle look-again bound: a group may clear its pause only after it signalled */
    private static final long IDLE_WAIT_MS = 200;

    private static ImagePool sInstance;

    // guarded by mGroups
    private final ArrayList<ImageGroupBase> mGroups = new ArrayList<ImageGroupBase>();
    /**
     * Priority as registered. Every group in mGroups has an entry here, which the scheduler's sort
     * relies on.
     */
    private final HashMap<ImageGroupBase, Integer> mPriority = new HashMap<ImageGroupBase, Integer>();
    /**
     * At most one running download per URL, removed when its answer arrives or by cancelLoad.
     */
    private final HashMap<String, Load> mLoading = new HashMap<String, Load>();
    /**
     * Cleared on success and when a failure becomes final.
     */
    private final HashMap<String, Integer> mFailures = new HashMap<String, Integer>();
    /**
     * Bumped by signal(). The scheduler compares it before sleeping, so a signal sent while it was
     * polling is not lost.
     */
    private int mSignal;
    /**
     * Taken from the most recently added group. Until a group is added, cacheFile gives null and
     * nothing touches the disk.
     */
    private Application mContext;

    // guarded by mMemCache; access order, eldest first
    private final LinkedHashMap<String, ImageHandler> mMemCache = new LinkedHashMap<String, ImageHandler>(32, 0.75f, true);
    private long mMemSize;
    /**
     * One eighth of the heap limit, for example 32 MB of a 256 MB heap. Referenced bitmaps are
     * never evicted, so the total may exceed this.
     */
    private final long mMemLimit = Runtime.getRuntime().maxMemory() / 8;

    private ImagePoolPrinter mPrinter;

    public static synchronized ImagePool instance() {
        if (sInstance == null) {
            sInstance = new ImagePool();
        }
        return sInstance;
    }

    private ImagePool() {
        Thread scheduler = new Thread(new Runnable() {
            public void run() {
                scheduleLoop();
            }
        }, "ImagePool");
        scheduler.setDaemon(true);
        scheduler.start();
    }

    void addGroup(ImageGroupBase group) {
        synchronized (mGroups) {
            // Adding a group again keeps one list entry but refreshes its priority from
            // m_priority.
            if (!mGroups.contains(group)) {
                mGroups.add(group);
            }
            mPriority.put(group, group.m_priority);
            mContext = group.m_context;
            signal();
        }
    }

    public void removeGroup(ImageGroupBase group) {
        synchronized (mGroups) {
            // Downloads already started still feed this group's listener; only further scheduling
            // stops.
            mGroups.remove(group);
            mPriority.remove(group);
        }
    }

    /** Moves a started group to another priority (a lower number is served first). */
    public void groupPriorityChanged(ImageGroupBase group, int oldPriority, int newPriority) {
        synchronized (mGroups) {
            if (mGroups.contains(group)) {
                mPriority.put(group, newPriority);
            }
            signal();
        }
    }

    // caller holds mGroups
    private void signal() {
        mSignal++;
        mGroups.notifyAll();
    }

    private void scheduleLoop() {
        while (true) {
            ArrayList<ImageGroupBase> groups;
            int signal;
            synchronized (mGroups) {
                // Waits with no timeout until onDataArrive or cancelLoad frees a slot and signals.
                while (mLoading.size() >= MAX_LOADING) {
                    waitGroups(0);
                }
                signal = mSignal;
                // The groups are copied and sorted under the lock, then polled outside it, so
                // group code in scheduleNext never runs while mGroups is held.
                groups = new ArrayList<ImageGroupBase>(mGroups);
                Collections.sort(groups, new Comparator<ImageGroupBase>() {
                    public int compare(ImageGroupBase a, ImageGroupBase b) {
                        return mPriority.get(a) - mPriority.get(b);
                    }
                });
            }
            ScheduleInfo info = null;
            for (ImageGroupBase group : groups) {
                // Only the first group with something to offer is served each round, so a later
                // group waits until every group before it returns null.
                info = group.scheduleNext();
                if (info != null) {
                    // A ScheduleInfo with a null handler loads nothing, but it still ends the
                    // round. Because info is non-null, the loop then polls again at once.
                    if (info.ih != null) {
                        load(group, info);
                    }
                    break;
                }
            }
            if (info == null) {
                synchronized (mGroups) {
                    // Sleeps only when no group had work and no signal came since the snapshot was
                    // taken.
                    if (signal == mSignal) {
                        waitGroups(IDLE_WAIT_MS);
                    }
                }
            }
        }
    }

    private void waitGroups(long ms) {
        try {
            mGroups.wait(ms);
        } catch (InterruptedException e) {
            TaoLog.Logw(TAG, "scheduler interrupted");
        }
    }

    private void load(ImageGroupBase group, ScheduleInfo info) {
        ImageHandler ih = info.ih;
        TaoLog.Logd(TAG, "load " + ih.mUrl + " for " + ih.mViewTag);
        Load load;
        synchronized (mGroups) {
            // Another request for a URL that is already downloading just joins its waiters.
            load = mLoading.get(ih.mUrl);
            if (load != null) {
                // already downloading: this group is told with the others
                load.add(group, info.index);
                return;
            }
        }
        // A memory or disk hit is reported as success (0) at once, with no request.
        if (getImageHandler(ih.mUrl, ih.mCachePolicy, ih.mCreator) != null) {
            feed(group, 0, ih.mUrl, info.index);
            return;
        }
        load = new Load(ih);
        load.add(group, info.index);
        synchronized (mGroups) {
            mLoading.put(ih.mUrl, load);
        }
        // The Load is the AsyncDataListener, so progress and the answer come back to its
        // onProgress and onDataArrive.
        load.mApiID = ApiRequestMgr.getInstance().asyncConnect(ih.mUrl, load, new ApiProperty());
    }

    private static void feed(ImageGroupBase group, int res, String url, int index) {
        ImageGroupBase listener = group.m_listener;
        if (listener != null) {
            listener.feedImage(res, url, index);
        }
    }

    /** One download and the groups waiting for it. */
    private class Load implements AsyncDataListener {
        final ImageHandler mIh;
        /**
         * Parallel to mIndexes: the group at position i asked with index mIndexes.get(i), and a
         * group may appear twice.
         */
        final ArrayList<ImageGroupBase> mWaiters = new ArrayList<ImageGroupBase>();
        final ArrayList<Integer> mIndexes = new ArrayList<Integer>();
        volatile ApiID mApiID;

        Load(ImageHandler ih) {
            mIh = ih;
        }

        // caller holds mGroups, or the load is not yet shared
        void add(ImageGroupBase group, int index) {
            mWaiters.add(group);
            mIndexes.add(index);
        }

        public void onProgress(String desc, int size, int total) {
            ArrayList<ImageGroupBase> waiters;
            ArrayList<Integer> indexes;
            synchronized (mGroups) {
                // Copied under mGroups because load() may add waiters meanwhile; the listeners are
                // then called without the lock.
                waiters = new ArrayList<ImageGroupBase>(mWaiters);
                indexes = new ArrayList<Integer>(mIndexes);
            }
            for (int i = 0; i < waiters.size(); i++) {
                ImageGroupBase listener = waiters.get(i).m_listener;
                if (listener != null) {
                    listener.onProgress(desc, size, total, mIh.mUrl, indexes.get(i));
                }
            }
        }

        public void onDataArrive(ApiResult res) {
            String url = mIh.mUrl;
            // Stays -2 (final) unless the answer succeeded, carried bytes, and store() decoded and
            // cached them.
            int code = -2;
            if (res.isSuccess() && res.bytedata != null && store(mIh, res.bytedata)) {
                code = 0;
            }
            synchronized (mGroups) {
                // A load that is no longer mapped to its URL was removed by cancelLoad, so its
                // waiters are not told.
                if (mLoading.get(url) != this) {
                    return; // cancelled
                }
                mLoading.remove(url);
                if (code == 0) {
                    mFailures.remove(url);
                } else if (!res.isSuccess() && (res.resultCode < 400 || res.resultCode >= 500)) {
                    // a transport or server failure: retried by the group up to MAX_TRIES
                    Integer tries = mFailures.get(url);
                    // A URL that fails three times in this way reports -1, -1 and then -2.
                    tries = tries == null ? 1 : tries + 1;
                    mFailures.put(url, tries);
                    code = tries < MAX_TRIES ? -1 : -2;
                }
                // HTTP 4xx answers, and successful answers that do not decode, stay -2. A final
                // result also resets the count.
                if (code == -2) {
                    mFailures.remove(url);
                }
                signal();
            }
            TaoLog.Logd(TAG, "loaded " + url + " res " + code + " http " + res.resultCode);
            // Read without mGroups because, once removed from mLoading, this load gets no more
            // waiters from load().
            for (int i = 0; i < mWaiters.size(); i++) {
                feed(mWaiters.get(i), code, url, mIndexes.get(i));
            }
        }
    }

    /** Decodes and caches downloaded bytes; false when they are no image. */
    private boolean store(ImageHandler ih, byte[] data) {
        // The file is written first because a BitmapCreator decodes from the file path, not from
        // the bytes.
        File file = cacheFile(ih.mUrl, ih.mCachePolicy);
        if (file != null) {
            file.getParentFile().mkdirs();
            try {
                FileOutputStream out = new FileOutputStream(file);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                TaoLog.Logw(TAG, "cannot write " + file + ": " + e);
                // Without a file, a creator has nothing to decode and store returns false. The
                // byte decoder still works.
                file = null;
            }
        }
        Bitmap bm;
        if (ih.mCreator != null) {
            bm = file == null ? null : ih.mCreator.createBitmap(file.getPath());
        } else {
            bm = BitmapHelperFactory.Bytes2Bimap(data, ih.mUrl);
        }
        if (bm == null) {
            if (file != null) {
                // Undecodable bytes must not remain, or getImageHandler would find the file and
                // decode it again on every lookup.
                file.delete();
            }
            return false;
        }
        putInMemory(ih, bm);
        return true;
    }

    private ImageHandler putInMemory(ImageHandler ih, Bitmap bm) {
        synchronized (mMemCache) {
            // If another thread cached the URL first, its handler is kept and this bitmap is not
            // counted, which keeps one handler per URL.
            ImageHandler old = mMemCache.get(ih.mUrl);
            if (old != null) {
                return old;
            }
            ih.mBitmap = bm;
            mMemCache.put(ih.mUrl, ih);
            mMemSize += bm.getByteCount();
            trimMemory();
            return ih;
        }
    }

    // caller holds mMemCache; drops unreferenced bitmaps, eldest first, while over the limit
    private void trimMemory() {
        Iterator<ImageHandler> it = mMemCache.values().iterator();
        while (mMemSize > mMemLimit && it.hasNext()) {
            ImageHandler ih = it.next();
            if (ih.mRef == 0) {
                it.remove();
                mMemSize -= ih.mBitmap.getByteCount();
            }
        }
    }

    private File cacheFile(String url, int cachePolicy) {
        Application context;
        synchronized (mGroups) {
            context = mContext;
        }
        if (context == null || context.getCacheDir() == null) {
            return null;
        }
        // The hex MD5 of the URL gives a fixed-length file name under imagepool<policy>.
        String name = Strings.bytesToHexString(new MD5().digest(url.getBytes(Charsets.UTF_8)), false);
        return new File(new File(context.getCacheDir(), "imagepool" + cachePolicy), name);
    }

    public ImageHandler getImageHandlerInMemory(String url) {
        synchronized (mMemCache) {
            return mMemCache.get(url);
        }
    }

    /** The image from memory, else from the disk cache, else null. */
    public ImageHandler getImageHandler(String url, int cachePolicy, BitmapCreator creator) {
        ImageHandler ih = getImageHandlerInMemory(url);
        if (ih != null) {
            return ih;
        }
        File file = cacheFile(url, cachePolicy);
        if (file == null || !file.exists()) {
            return null;
        }
        Bitmap bm = null;
        if (creator != null) {
            bm = creator.createBitmap(file.getPath());
        } else {
            try {
                bm = BitmapHelperFactory.Bytes2Bimap(Files.readAllBytes(file.toPath()), url);
            } catch (IOException e) {
                TaoLog.Logw(TAG, "cannot read " + file + ": " + e);
            }
        }
        return bm == null ? null : putInMemory(new ImageHandler(url, cachePolicy, creator), bm);
    }

    /** The cached handler of url, or a new one for the pool to load. */
    public ImageHandler _createImageHandler(String url, int cachePolicy, BitmapCreator creator) {
        ImageHandler ih = getImageHandlerInMemory(url);
        // A new handler is neither cached nor scheduled. It enters memory only when a group's load
        // of it stores a bitmap.
        return ih != null ? ih : new ImageHandler(url, cachePolicy, creator);
    }

    public ImageHandler _createImageHandler(String url, int cachePolicy) {
        return _createImageHandler(url, cachePolicy, null);
    }

    /** Gives back one drawable's reference; unreferenced bitmaps may leave memory. */
    public void releaseImageHandler(ImageHandler ih) {
        if (ih == null) {
            return;
        }
        // Trims at once, so a bitmap that was kept only because it was in use can leave while the
        // cache is over its limit.
        ih.release();
        synchronized (mMemCache) {
            trimMemory();
        }
    }

    /** Stops the download of url; its groups are not told. */
    public void cancelLoad(String url) {
        Load load;
        synchronized (mGroups) {
            // Removing the entry makes the pending onDataArrive return without feeding anyone.
            load = mLoading.remove(url);
            if (load != null) {
                signal();
            }
        }
        if (load != null && load.mApiID != null) {
            ApiRequestMgr.getInstance().cancelConnect(load.mApiID);
        }
    }

    /** Drops the unreferenced images of a cache policy from memory and disk. */
    public void clearCache(int type) {
        HashSet<String> keep = new HashSet<String>();
        synchronized (mMemCache) {
            Iterator<ImageHandler> it = mMemCache.values().iterator();
            while (it.hasNext()) {
                ImageHandler ih = it.next();
                if (ih.mCachePolicy != type) {
                    continue;
                }
                if (ih.mRef > 0) {
                    File file = cacheFile(ih.mUrl, type);
                    if (file != null) {
                        keep.add(file.getName());
                    }
                } else {
                    it.remove();
                    mMemSize -= ih.mBitmap.getByteCount();
                }
            }
        }
        File dir = cacheFile("", type);
        File[] files = dir == null ? null : dir.getParentFile().listFiles();
        if (files != null) {
            for (File file : files) {
                // Files of referenced in-memory images are spared; every other file of this policy
                // is deleted, even one with no memory entry.
                if (!keep.contains(file.getName())) {
                    file.delete();
                }
            }
        }
    }

    public ImagePoolPrinter getDebugPrinter() {
        return mPrinter;
    }

    public void setDebugPrinter(ImagePoolPrinter printer) {
        mPrinter = printer;
    }
}
