/*
 * Binds images to ImageViews through the shared ImagePool, with an inner image group that pulls
 * URLs one at a time from this binder's queue. downloadImg appends a URL (and an optional
 * BitmapCreator) to mUrlsToLoad. scheduleNext hands out the entry at mDownloadIndex and advances
 * the index. feedImage removes finished URLs, moves failed ones to the tail and reports results to
 * the base class. Pausing lowers the group's priority and sets mIsPaused, which stops scheduling
 * and makes setImageDrawableDelay park view/URL pairs in mUrlContainer until resumeDownload
 * rebinds them.
 */
package android.taobao.imagebinder;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.taobao.util.TaoLog;
import android.widget.ImageView;

import com.taobao.tao.imagepool.BitmapConvertor;
import com.taobao.tao.imagepool.BitmapCreator;
import com.taobao.tao.imagepool.ImageGroupBase;
import com.taobao.tao.imagepool.ImageHandler;
import com.taobao.tao.imagepool.ImagePool;
import com.taobao.tao.imagepool.ImagePoolPrinter;
import com.taobao.tao.imagepool.ScheduleInfo;
import com.taobao.tao.imagepool.utility.TBDrawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImagePoolBinder extends ImageBinder {
    private ImageGroupImp mImageGroup;

    /**
     * Queue of URLs awaiting download; entries before mDownloadIndex have already been scheduled
     * and stay until feedImage or cancelDownload removes them.
     */
    private ArrayList<String> mUrlsToLoad;
    /**
     * Optional per-URL BitmapCreator given to downloadImg, used both when scheduling the URL and
     * when getDrawable fetches its handler.
     */
    private Map<String, BitmapCreator> mMapUrlToCreator = new HashMap<String, BitmapCreator>();

    /**
     * Position in mUrlsToLoad of the next URL to schedule; removals in front of it decrement it so
     * it keeps pointing at the same entry.
     */
    private int mDownloadIndex;

    private int mCachePolicy;

    private boolean mIsPaused;

    /**
     * Views whose binding was deferred while paused, keyed by view so a later request for the same
     * view replaces the earlier URL.
     */
    private ConcurrentHashMap<ImageView, String> mUrlContainer = new ConcurrentHashMap<ImageView, String>(16);

    public ImagePoolBinder(String name, Application _ctx, int priority, int cache_type) {
        this(name, _ctx, priority, cache_type, null);
    }

    public ImagePoolBinder(String name, Application _ctx, int priority, int cache_type, BitmapConvertor convertor) {
        super(0, _ctx, convertor);

        mDownloadIndex = 0;
        mIsPaused = false;
        mImageGroup = null;
        mUrlsToLoad = new ArrayList<String>();
        mCachePolicy = cache_type;

        // The group starts as soon as it is built, so the queue and flags above are set before it
        // is created.
        mImageGroup = new ImageGroupImp(name, _ctx, priority, cache_type);
    }

    public ImagePoolBinder(int animId, String name, Application _ctx, int priority, int cache_type) {
        super(animId, _ctx);

        mDownloadIndex = 0;
        mIsPaused = false;
        mImageGroup = null;
        mUrlsToLoad = new ArrayList<String>();
        mCachePolicy = cache_type;

        mImageGroup = new ImageGroupImp(name, _ctx, priority, cache_type);
    }

    public ImagePoolBinder(int animId, String name, Application _ctx, int priority, int cache_type, BitmapConvertor convertor) {
        super(animId, _ctx, convertor);

        mDownloadIndex = 0;
        mIsPaused = false;
        mImageGroup = null;
        mUrlsToLoad = new ArrayList<String>();
        mCachePolicy = cache_type;

        mImageGroup = new ImageGroupImp(name, _ctx, priority, cache_type);
    }

    @Override
    protected Drawable getDrawableInMem(String url) {
        // Looks only in memory, so a miss returns null rather than starting a load; the convertor,
        // when set, shapes the drawable.
        ImageHandler ih = ImagePool.instance().getImageHandlerInMemory(url);
        if (ih != null) {
            return mConvertor != null ? ih.getDrawable(mConvertor) : ih.getDrawable();
        }

        return null;
    }

    @Override
    protected void releaseDrawable(Drawable drawable) {
        if (drawable == null) {
            return;
        }
        // The drawable must be a TBDrawable; any other type makes this cast throw
        // ClassCastException.
        TBDrawable dr = (TBDrawable) drawable;
        ImageHandler ih = dr.getImageHandler();

        if (ih == null) {
            TaoLog.Loge("TaoSdk.ImgPool", "releaseDrawable not released");
        } else {
            ImagePool.instance().releaseImageHandler(ih);
        }
    }

    @Override
    protected BitmapDrawable getDrawable(String url) {
        // Unlike getDrawableInMem, this uses getImageHandler with the binder's cache policy and
        // any creator registered for the URL.
        ImageHandler ih = ImagePool.instance().getImageHandler(url, mCachePolicy, mMapUrlToCreator.get(url));
        BitmapDrawable drawable = null;
        if (ih != null) {
            if (mConvertor != null) {
                drawable = ih.getDrawable(mConvertor);
            } else {
                drawable = ih.getDrawable();
            }
        }
        // A missing handler, a null bitmap or a recycled bitmap all yield null, so callers never
        // receive a drawable with an unusable bitmap.
        if (drawable != null && drawable.getBitmap() != null && !drawable.getBitmap().isRecycled()) {
            return drawable;
        } else {
            TaoLog.Logw("TaoSdk.ImgPool", "getImageHandler return a recycled drawable! ");
            return null;
        }
    }

    @Override
    public boolean setImageDrawableDelay(String url, ImageView view) {
        boolean result = true;

        // While paused the view is blanked and the URL parked; false tells the caller nothing was
        // bound yet.
        if (!mIsPaused) {
            // Dropping any parked URL keeps resumeDownload from later overwriting this newer
            // binding with a stale one.
            mUrlContainer.remove(view);
            result = setImageDrawable(url, view);
        } else {
            mUrlContainer.put(view, url);
            view.setImageDrawable(null);
            result = false;
        }

        return result;
    }

    /**
    * 暂停下载
    */
    @Override
    public void pauseDownload() {
        mImageGroup.pause();
    }

    /**
    * 恢复下载
    */
    @Override
    public void resumeDownload() {
        // Resuming the group restores its priority and clears mIsPaused, so the parked views are
        // rebound afterwards and the map is emptied.
        mImageGroup.resume();
        if (!mIsPaused) {

            Iterator it = mUrlContainer.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<ImageView, String> entity = (Map.Entry<ImageView, String>) it.next();
                ImageView v = entity.getKey();
                String url = entity.getValue();
                setImageDrawable(url, v);
            }
            mUrlContainer.clear();
        }
    }

    @Override
    protected void downloadImg(String url) {
        downloadImg(url, null);
    }

    @Override
    protected void downloadImg(String url, BitmapCreator bc) {
        // The queue list is also the lock that scheduleNext, feedImage and cancelDownload hold
        // while changing it.
        synchronized (mUrlsToLoad) {
            mUrlsToLoad.add(url);
            if (bc != null) {
                mMapUrlToCreator.put(url, bc);
            }
        }
        // Each new URL added while not paused also resumes the group and rebinds any parked views.
        if (!mIsPaused) {
            resumeDownload();
        }

        ImagePoolPrinter printer = ImagePool.instance().getDebugPrinter();
        if (printer != null) {
            // When a debug printer is attached, URLs from hosts other than one fixed host are
            // collected for the report that destroy prints.
            Uri uri = Uri.parse(url);
            if (!"gw.alicdn.com".equals(uri.getHost())) {
                mOtherHostUrls.add(url);
            }
        }
    }

    private ArrayList<String> mOtherHostUrls = new ArrayList<String>();

    @Override
    public void destroy() {
        mImageGroup.destroy();
        mUrlContainer.clear();
        this.recycle();

        ImagePoolPrinter printer = ImagePool.instance().getDebugPrinter();
        if (printer != null && mOtherHostUrls.size() > 0) {
            // Two header entries go in front, the label and then the group name, before printing
            // and clearing; for example, two collected URLs print as four strings.
            mOtherHostUrls.add(0, "Image_Host");
            mOtherHostUrls.add(1, mImageGroup.getGroupName());
            printer.printExt(mOtherHostUrls.toArray(new String[mOtherHostUrls.size()]));
            mOtherHostUrls.clear();
        }
    }

    @Override
    protected void cancelDownload(String url) {
        TaoLog.Logd("ImagePoolBinder", "cancelDownload:" + url);
        // The pool-level cancel comes first; then the URL leaves the queue under the lock that
        // removeDownloadUrl needs.
        ImagePool.instance().cancelLoad(url);
        synchronized (mUrlsToLoad) {
            removeDownloadUrl(url);
        }
    }

    /**
    * 从待载入列表中删除指定URL,需加锁调用
    */
    private void removeDownloadUrl(String url) {
        int location = mUrlsToLoad.indexOf(url);
        // Example: with queue [a,b,c] and index 2, removing a gives [b,c] and index 1, still
        // pointing at c; removing c from position 2 leaves the index alone.
        if ((location < mDownloadIndex) && (location != -1)) {
            mDownloadIndex--;
        }

        if (location != -1) {
            try {
                mUrlsToLoad.remove(location);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void clearCache() {
        // Only a cache policy of 0 clears the pool's cache; other policies leave it untouched.
        if (mImageGroup.getCachePolicy() == 0) {
            ImagePool.instance().clearCache(0);
        }
    }

    /**
     * Image group that pulls its work from the outer binder's queue and writes the outer mIsPaused
     * flag.
     */
    public class ImageGroupImp extends ImageGroupBase {
        public ImageGroupImp(String name, Application _ctx, int priority, int cache_type) {
            super(name, _ctx, priority, cache_type);
            // Registers itself as its own image listener and then starts; destroy unsets the
            // listener before removing the group from the pool.
            setImageListener(this);
            this.start();
        }

        @Override
        public void pause() {
            // Swaps the group's priority from m_priority to 2; resume swaps it back, so the two
            // calls must stay paired.
            ImagePool.instance().groupPriorityChanged(this, m_priority, 2);
            mIsPaused = true;
        }

        @Override
        public void resume() {
            ImagePool.instance().groupPriorityChanged(this, 2, m_priority);
            mIsPaused = false;
        }

        @Override
        public void destroy() {
            // Setting the flag first makes scheduleNext return null while teardown proceeds.
            mIsPaused = true;
            this.clear();
            setImageListener(null);
            ImagePool.instance().removeGroup(this);
        }

        @Override
        public void clear() {
            if (mImageGroup.getCachePolicy() == 0) {
                ImagePool.instance().clearCache(0);
            }
        }

        @Override
        public ScheduleInfo scheduleNext() {
            int size = 0;
            String url = null;
            ScheduleInfo info = null;

            // Null means no work: either the group is paused or the queue has no unscheduled
            // non-null entry.
            if (mIsPaused) {
                return null;
            }

            synchronized (mUrlsToLoad) {
                size = mUrlsToLoad.size();

                // Skips null entries; the loop stops at the first non-null URL and leaves
                // mDownloadIndex one past it.
                while (mDownloadIndex < size) {
                    try {
                        url = mUrlsToLoad.get(mDownloadIndex);
                        mDownloadIndex++;
                        TaoLog.Logd("ImagePoolBinder", "get url to download:" + this.toString() + url);
                        info = null;
                        if (url == null) {
                            continue;
                        }
                        break;
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                        return null;
                    }
                }

                // the loop only ends without a url when the queue is exhausted
                if (url == null) {
                    return null;
                }
                if (info == null) {
                    info = new ScheduleInfo();
                    // Records the advanced position, one past the URL's slot at the time of
                    // scheduling.
                    info.index = mDownloadIndex;
                    // A registered creator selects the three-argument handler factory; in either
                    // branch the handler is tagged with the group name.
                    if (url != null && mMapUrlToCreator != null && mMapUrlToCreator.get(url) != null) {
                        info.ih = ImagePool.instance()._createImageHandler(url, m_cachePolicy, mMapUrlToCreator.get(url));
                        if (info.ih != null) {
                            info.ih.setViewTag(this.getGroupName());
                        }
                    } else {
                        info.ih = ImagePool.instance()._createImageHandler(url, m_cachePolicy);
                        if (info.ih != null) {
                            info.ih.setViewTag(this.getGroupName());
                        }
                    }
                }
            }

            return info;
        }

        @Override
        public void feedImage(int res, String URI, int index) {
            // A res of 0 is success: the URL leaves the queue and the binder is notified.
            if (res == 0) {
                TaoLog.Logd("ImagePoolBinder", "downloadSuccess:" + URI);
                synchronized (mUrlsToLoad) {
                    removeDownloadUrl(URI);
                }

                onImageDownloaded(URI, index);
            } else {
                TaoLog.Logd("ImagePoolBinder", "downloadFailed:" + URI);
                synchronized (mUrlsToLoad) {
                    // On failure the URL moves to the tail for a retry. Example: with queue
                    // [a,b,c] and index 3, a fails with -1; the index becomes 2 and the queue
                    // [b,c,a], so a is scheduled next.
                    int location = mUrlsToLoad.indexOf(URI);
                    if ((location < mDownloadIndex) && (location != -1)) {
                        mDownloadIndex--;
                    }
                    try {
                        mUrlsToLoad.remove(location);
                        // A res of -2 means no retry: the URL is dropped and the failure reported.
                        if (res != -2) {
                            mUrlsToLoad.add(URI);
                        } else {
                            TaoLog.Logd("ImagePoolBinder", "FAIL_NO_REPEAT:" + URI);
                            onImageDownloadedFailed(URI, index);
                        }
                    } catch (IndexOutOfBoundsException e) {
                        // Reached when the URL is no longer queued (location -1), so neither the
                        // re-queue nor the failure callback runs.
                        e.printStackTrace();
                    }
                }

                // Resuming after any failure restores the priority and clears mIsPaused, so
                // scheduling continues.
                resume();
            }
        }

        @Override
        public void onProgress(String desc, int cur, int total, String URI, int index) {
            // Progress is forwarded to the binder keyed by URL; desc and index are not passed on.
            onImageProgress(URI, cur, total);
        }

        @Override
        public void setURIList(ArrayList list) {
        }

        @Override
        public void appendList(ArrayList list) {
        }

        @Override
        public void appendURIList(ArrayList list) {
        }

        @Override
        public void deleteImage(String uri) {
        }

        @Override
        public void setHandlerList(ArrayList list) {
        }

        @Override
        public boolean setActiveWindow(int start, int end) {
            return true;
        }
    }

    @Override
    public void stop() {
        // Pausing comes before flushing images to the cache; resume does the reverse, resuming
        // first and then flushing the cache back to the images.
        pauseDownload();
        flushImg2Cache(true);
    }

    @Override
    public void resume() {
        resumeDownload();
        flushCache2Img();
    }
}
