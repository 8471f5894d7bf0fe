/*
 * Binds images named by URL to views, as an ImageView's source or as any view's background. The
 * cache and downloader behind it come from subclasses through the abstract methods. Two view-keyed
 * maps hold, per view, either the URL string while the image is pending or the DrawableProxy once
 * bound. setDrawable writes the pending entry and starts a download; the download callbacks then
 * post messages that handleMessage runs on the main looper, binding every view whose entry still
 * equals that URL. recycle and flushImg2Cache release or detach bound drawables, and
 * flushCache2Img rebinds URLs left pending in GPU mode.
 */
package android.taobao.imagebinder;

import android.app.Application;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.taobao.util.CalledFromWrongThreadException;
import android.taobao.util.SafeHandler;
import android.taobao.util.TaoLog;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.taobao.tao.imagepool.BitmapConvertor;
import com.taobao.tao.imagepool.BitmapCreator;
import com.taobao.tao.imagepool.ImagePool;
import com.taobao.tao.imagepool.ImageSizeCallback;
import com.taobao.tao.imagepool.utility.TBDrawable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ImageBinder implements Handler.Callback {
    /**
     * Message codes dispatched in handleMessage: a finished download, a progress step and a failed
     * download.
     */
    private static final int       UPDATE_IMG          = 1001;
    private static final int       UPDATE_PROGRESS     = 1002;
    private static final int       UPDATE_IMG_FAILED   = 1003;

    static public interface ProgressImageMaker {
        public Drawable getProgressImage(int downloadPercent, String url);
    }

    static public interface ImageBinderListener {
        public boolean onImageBind(String url, boolean setBkg, Drawable d, View view);

        public boolean onProgressBind(String url, Drawable progressImg, View view);
    }

    static public interface ImageBinderFailedListener {
        public boolean onBindFailed(String url, boolean setBkg, View view);
    }

    /**
     * System property read in flushImg2Cache(true) to decide whether GPU handling is forced.
     */
    private static final String HARDWARE_UI_PROPERTY = "persist.sys.ui.hw";

    /**
     * The value's type is the state: a String means the view waits for that URL, a DrawableProxy
     * means the image is bound; every loop below relies on this.
     */
    private Map<ImageView, Object> mSrcMap;                 // 存放src图像url的map
    private Map<View, Object>      mBkgMap;                 // 存放背景的图像url的map
    /**
     * Progress drawable each view currently shows; a TBDrawable here holds an ImagePool handle
     * that is released when it is replaced or the real image binds.
     */
    private Map<View, Drawable>    mProgressMap;
    /**
     * Scale type an ImageView had before a progress image replaced it, restored by bindImg;
     * entries are only cleared by recycle.
     */
    private Map<View, ImageView.ScaleType> mScaleTypeMap;   // 保存原始scaleType
    /**
     * Messages posted by the download callbacks reach handleMessage through this handler on the
     * main looper, so views are touched on the main thread.
     */
    private SafeHandler            mMainHandler;
    private int                    mAnimId;
    private Application            mContext;
    /**
     * Per-download display delay, multiplied by the index given to onImageDownloaded; 0 posts at
     * once.
     */
    private long                   mDelayTime          = 0;
    protected BitmapConvertor      mConvertor;
    /**
     * Set only by flushImg2Cache(true) from the system property and reset on every flushImg2Cache
     * call; either this or mInGPUMode turns GPU handling on.
     */
    private boolean                mForceGPU           = false;
    private boolean                mInGPUMode          = false;

    public boolean ismInGPUMode() {
        return mInGPUMode;
    }

    /**
     * Static, so shared by every binder; null disables the size check in bindImg.
     */
    static ImageSizeCallback mImageSizeCallback = null;
    /**
     * A warning fires when view width times this factor is still below the bitmap width.
     */
    static float             mCoef              = 1.0f;             // 下载图大于显示图的比例

    /**
     * For example coef 1.5 with a 200 px wide view and a 400 px bitmap gives 300 < 400, so the
     * callback is told the download is too large.
     */
    public static void setImageDownloadSizeMonitor(float coef, ImageSizeCallback callback) {
        mImageSizeCallback = callback;
        mCoef = coef;
    }

    public void setmInGPUMode(boolean mInGPUMode) {
        this.mInGPUMode = mInGPUMode;
    }

    public ImageBinder() {
        mSrcMap = new ConcurrentHashMap<ImageView, Object>();
        mBkgMap = new ConcurrentHashMap<View, Object>();
        mProgressMap = new ConcurrentHashMap<View, Drawable>();
        mScaleTypeMap = new ConcurrentHashMap<View, ImageView.ScaleType>();
        // Maps start empty; ConcurrentHashMap rejects null keys and values, so entries are never
        // null.
        mMainHandler = new SafeHandler(Looper.getMainLooper(), this);

    }

    /**
     * 创建ImageBinder
     * 
     * @param animId 绘图动画
     */
    public ImageBinder(int animId, Application applicationContext) {
        this();
        // An animId of 0 means no animation; the context is used to load the animation.
        mAnimId = animId;
        mContext = applicationContext;
    }

    public ImageBinder(int animId, Application applicationContext, BitmapConvertor convertor) {
        this();
        mAnimId = animId;
        mContext = applicationContext;
        // The convertor is only stored here, for subclasses to use.
        mConvertor = convertor;
    }

    /**
     * 下载完成延时显示配置
     * 
     * @param time 延时时间，0为不延时
     */
    public void setDelayTime(long time) {
        // Example: time 200 and a download reported with index 3 is shown 600 ms after it
        // finishes.
        mDelayTime = time;
    }

    /** 释放时清理缓存 */
    protected abstract void clearCache();

    /** 将下载的图像填充到背景 */
    public boolean setBackgroundDrawable(final String url, View view) {
        // Returns true when the image is bound at once from memory or the URL is null, and false
        // when a download was started or is already pending.
        return setDrawable(url, view, mBkgMap, true);
    }

    /** 将下载的图像填充到背景 */
    public boolean setBackgroundDrawable(final String url, View view, BitmapCreator bc) {
        return setDrawable(url, view, mBkgMap, true, bc);
    }

    /**
     * 将下载的图像填充到src 返回已经绑定true
     */
    public boolean setImageDrawable(final String url, ImageView view) {
        // Same contract as the background variant, applied to the ImageView's source drawable.
        return setDrawable(url, view, mSrcMap, false);
    }

    public boolean setImageDrawable(final String url, ImageView view, BitmapCreator bc) {
        return setDrawable(url, view, mSrcMap, false, bc);
    }

    public abstract boolean setImageDrawableDelay(final String url, ImageView view);

    // 暂停下载
    public abstract void pauseDownload();

    // 恢复下载
    public abstract void resumeDownload();

    public abstract void stop();

    public abstract void resume();

    /** 释放所有的Drawable */
    public void recycle() {
        // Thread ids are compared because views may only be changed on the main thread.
        if (Thread.currentThread().getId() != Looper.getMainLooper().getThread().getId()) {
            throw new CalledFromWrongThreadException();
        }

        // 回收背景Drawable
        Object[] entrySet = mBkgMap.entrySet().toArray();
        // Iterates a snapshot array so the map can change during the loop; entries still holding a
        // URL string are simply dropped by the clear below.
        for (int i = 0; i < entrySet.length; i++) {
            Object bkUrl = ((Map.Entry<?, ?>) entrySet[i]).getValue();
            if (bkUrl instanceof DrawableProxy) {
                ((DrawableProxy) bkUrl).recycle();
                View view = (View) ((Map.Entry<?, ?>) entrySet[i]).getKey();
                view.setBackgroundDrawable(null);
            }
        }
        // Pending URL entries vanish here without cancelDownload, so a late download finds no view
        // and posts nothing.
        mBkgMap.clear();

        // 回收ImageView Drawable
        entrySet = mSrcMap.entrySet().toArray();
        for (int i = 0; i < entrySet.length; i++) {
            Object bkUrl = ((Map.Entry<?, ?>) entrySet[i]).getValue();
            if (bkUrl instanceof DrawableProxy) {
                ((DrawableProxy) bkUrl).recycle();
                View view = (View) ((Map.Entry<?, ?>) entrySet[i]).getKey();
                ((ImageView) view).setImageDrawable(null);
            }
        }
        mSrcMap.clear();

        // 释放progress drawable
        entrySet = mProgressMap.entrySet().toArray();
        // Only TBDrawable progress images hold an ImagePool handle to release; other progress
        // drawables are just dropped.
        for (int i = 0; i < entrySet.length; i++) {
            Drawable d = (Drawable) ((Map.Entry<?, ?>) entrySet[i]).getValue();
            if (d != null && d instanceof TBDrawable) {
                ImagePool.instance().releaseImageHandler(((TBDrawable) d).getImageHandler());
            }
        }
        mProgressMap.clear();
        mScaleTypeMap.clear();
        // Maps are emptied before the subclass clears its cache.
        clearCache(); // 释放可释放的缓存
    }

    /**
     * 在GPU模式下把缓存中的url重新绑定到View
     */
    public void flushCache2Img() {
        // Does nothing unless GPU mode was forced by the last flushImg2Cache(true) or set with
        // setmInGPUMode.
        if (!mForceGPU && !mInGPUMode) {
            return;
        }
        // 背景
        Object[] entrySet = mBkgMap.entrySet().toArray();
        for (int i = 0; i < entrySet.length; i++) {
            Object url = ((Map.Entry<?, ?>) entrySet[i]).getValue();
            View view = (View) ((Map.Entry<?, ?>) entrySet[i]).getKey();
            // Only URL strings are rebound, i.e. entries that flushImg2Cache turned back into
            // pending ones.
            if (url instanceof String) {
                // The entry must go first: setDrawable returns false without doing anything when
                // the view's entry already equals the URL, treating it as a download in progress.
                mBkgMap.remove(view);
                setBackgroundDrawable((String) url, view);
            }
        }

        // ImageView
        entrySet = mSrcMap.entrySet().toArray();
        for (int i = 0; i < entrySet.length; i++) {
            Object url = ((Map.Entry<?, ?>) entrySet[i]).getValue();
            ImageView view = (ImageView) ((Map.Entry<?, ?>) entrySet[i]).getKey();
            if (url instanceof String) {
                mSrcMap.remove(view);
                // Each rebind either hits the memory cache at once or starts a fresh download.
                setImageDrawable((String) url, view);
            }
        }
    }

    /**
     * 将已绑定的图像转存到缓存
     */
    public void flushImg2Cache() {
        flushImg2Cache(false);
    }

    public void flushImg2Cache(boolean checkGPU) {
        // Must run on the main thread, as it detaches drawables from views.
        if (Thread.currentThread().getId() != Looper.getMainLooper().getThread().getId()) {
            throw new CalledFromWrongThreadException();
        }
        // Reset so a plain flushImg2Cache() ends any GPU mode forced by an earlier call.
        mForceGPU = false;
        if (checkGPU) {
            try {
                // SystemProperties is not in the public SDK, so it is reached by reflection; on
                // any caught failure the stack is printed and mForceGPU stays false.
                Class<?> c = Class.forName("android.os.SystemProperties");
                Method m = c.getMethod("getBoolean", String.class, boolean.class);
                mForceGPU = (Boolean) m.invoke(c, HARDWARE_UI_PROPERTY, false);
            }
            catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }

        // 背景Drawable
        Object[] entrySet = mBkgMap.entrySet().toArray();
        for (int i = 0; i < entrySet.length; i++) {
            Object bkUrl = ((Map.Entry<?, ?>) entrySet[i]).getValue();
            if (null != bkUrl) {
                // Every bound proxy flushes its image to the cache, whether or not GPU mode is on.
                if (bkUrl instanceof DrawableProxy) {
                    ((DrawableProxy) bkUrl).flushImg2Cache();
                }
                // In GPU mode the view drops the drawable and the entry reverts to the proxy's
                // URL, becoming pending again for flushCache2Img; with a null URL the proxy entry
                // stays.
                if (mForceGPU || mInGPUMode) {
                    View view = (View) ((Map.Entry<?, ?>) entrySet[i]).getKey();
                    view.setBackgroundDrawable(null);
                    if (bkUrl instanceof DrawableProxy) {
                        String turl = ((DrawableProxy) bkUrl).getUrl();
                        if (null != turl) {
                            mBkgMap.put(view, turl);
                        }
                    }
                }
            }
        }

        // ImageDrawable
        entrySet = mSrcMap.entrySet().toArray();
        for (int i = 0; i < entrySet.length; i++) {
            Object bkUrl = ((Map.Entry<?, ?>) entrySet[i]).getValue();
            // Same steps for source images; no null check is needed since the map holds no null
            // values.
            if (bkUrl instanceof DrawableProxy) {
                ((DrawableProxy) bkUrl).flushImg2Cache();
            }
            if (mForceGPU || mInGPUMode) {
                ImageView view = (ImageView) ((Map.Entry<?, ?>) entrySet[i]).getKey();
                view.setImageDrawable(null);
                if (bkUrl instanceof DrawableProxy) {
                    String turl = ((DrawableProxy) bkUrl).getUrl();
                    if (null != turl) {
                        mSrcMap.put(view, turl);
                    }
                }
            }
        }
    }

    /** 图像下载完成后查找对应的View设置背景 */
    protected void onImageDownloaded(String url, int index) {
        TaoLog.Logd("ImageBinder", "image download:" + url);
        // Nothing is posted when no view is registered for this URL, for example after its view
        // was rebound to another URL.
        if (mBkgMap.containsValue(url) || mSrcMap.containsValue(url)) {
            Message msg = Message.obtain();
            msg.what = UPDATE_IMG;
            // The proxy is built here; if getDrawable returns null, handleMessage treats the
            // message as a failure.
            msg.obj = getDrawableInner(url);
            msg.getData().putString("url", url);
            if (mDelayTime != 0) {
                // Staggers displays: with a delay of 100, downloads at index 0, 1, 2 appear after
                // 0, 100 and 200 ms.
                mMainHandler.sendMessageDelayed(msg, mDelayTime * index);
            }
            else {
                mMainHandler.sendMessage(msg);
            }
        }
    }

    /** 下载失败时通知对应的View */
    protected void onImageDownloadedFailed(String url, int index) {
        TaoLog.Logd("ImageBinder", "image download Failed:" + url);
        if (mBkgMap.containsValue(url) || mSrcMap.containsValue(url)) {
            Message msg = Message.obtain();
            msg.what = UPDATE_IMG_FAILED;
            // A failure message carries only the URL.
            msg.obj = url;
            mMainHandler.sendMessage(msg);
        }
    }

    protected void onImageProgress(String url, int size, int total) {
        // With progress off, no progress message is built at all.
        if (!isShowProgress()) {
            return;
        }
        TaoLog.Logd("ImageBinder", "image onProgress:" + size + "/" + total);
        if (mBkgMap.containsValue(url) || mSrcMap.containsValue(url)) {
            Message msg = Message.obtain();
            msg.what = UPDATE_PROGRESS;
            int per = 0;
            if (total != 0) {
                // Integer arithmetic rounds down to a multiple of ten: size 37 of total 100 gives
                // 370 / 100 = 3, times 10 = 30; a total of 0 yields 0.
                per = size * 10 / total * 10;
            }
            msg.obj = getPercentImage(per, url);
            msg.getData().putString("url", url);
            // Without a ProgressImageMaker, or when it returns null, nothing is posted.
            if (msg.obj != null) {
                mMainHandler.sendMessage(msg);
            }
        }
    }

    /**
     * For each entry still pending on url, binds a proxy: the supplied drawable goes only to the
     * first matching view and each further view gets its own proxy from getDrawableInner, so one
     * proxy serves one view; entries already holding a proxy are skipped.
     */
    @SuppressWarnings("unchecked")
    private void bindImg(@SuppressWarnings("rawtypes") Map map, String url, boolean bkg, DrawableProxy drawable) {
        Object[] entrySet = map.entrySet().toArray();
        for (int i = 0; i < entrySet.length; i++) {
            Object bkUrl = ((Map.Entry<?, ?>) entrySet[i]).getValue();

            if (bkUrl instanceof String && url.equals(bkUrl)) {
                DrawableProxy drawableProxy = null;
                if (drawable != null) {
                    drawableProxy = drawable;
                    // Cleared so later matching views get fresh proxies.
                    drawable = null; // 传入的drawable只绑定到第一个View
                }
                else {
                    drawableProxy = getDrawableInner(url);
                }
                // If no proxy can be built, that view stays pending.
                if (drawableProxy != null) {
                    View view = (View) ((Map.Entry<?, ?>) entrySet[i]).getKey();

                    if (view != null) {
                        // Only a TBDrawable progress entry is released and removed here.
                        Drawable d = mProgressMap.get(view);
                        if (d != null && d instanceof TBDrawable) {
                            ImagePool.instance().releaseImageHandler(((TBDrawable) d).getImageHandler());
                            mProgressMap.remove(view);
                        }
                        boolean done = false;
                        if (mImageBinderListener != null) {
                            done = mImageBinderListener.onImageBind(url, bkg, drawableProxy.getRealDrawable(), view);
                        }

                        // When the listener takes the bind, the entry is removed so later messages
                        // for this URL skip the view, and the proxy is not attached to it.
                        if (done) { // 绑定已经被
                                    // listener处理掉了，就不在显示图像
                            map.remove(view);
                        }
                        else {

                            if (null != mImageSizeCallback) {
                                float vw = view.getWidth();
                                float dw = drawableProxy.getBitmapWidth();
                                // Zero widths, as for a view not yet laid out, skip the check.
                                if (vw > 0.0f && dw > 0) {
                                    if (vw * mCoef < dw) {
                                        mImageSizeCallback.onImageDownloadTooLarge("Image Size Warning url:" + url
                                                + ",view width：" + vw + "，download width:" + dw);
                                    }
                                }
                            }

                            if (bkg) {
                                view.setBackgroundDrawable(drawableProxy);
                            }
                            else if (view instanceof ImageView) {

                                ImageView image = (ImageView) view;
                                // Restores the scale type saved before the progress image changed
                                // it.
                                if (mScaleTypeMap.get(view) != null) {
                                    image.setScaleType(mScaleTypeMap.get(view));
                                }
                                image.setImageDrawable(drawableProxy);
                            }

                            if (mAnimId != 0) {
                                view.startAnimation(AnimationUtils.loadAnimation(mContext, mAnimId));
                                TaoLog.Logd("ImageBinder", "animation:" + view.toString());
                            }
                            // Recording the view lets handleMessage see that this proxy was used
                            // and must not be recycled.
                            drawableProxy.setBindedView(view);
                            // Replacing the URL with the proxy marks the view bound, so
                            // setDrawable with the same URL then returns true at once.
                            map.put(view, drawableProxy);
                            TaoLog.Logd("ImageBinder", "image download and bind:" + url);
                        }
                    }
                }
            }
        }
    }

    public boolean handleMessage(Message msg) {
        if (msg.what == UPDATE_IMG) {

            // A null proxy means getDrawable found nothing; both maps are handled as a failed
            // download.
            DrawableProxy drawable = (DrawableProxy) msg.obj;
            if (drawable == null) {
                String url = msg.getData().getString("url");
                bindImageFail(mBkgMap, url, true);
                bindImageFail(mSrcMap, url, false);
                return true;
            }
            // Backgrounds are served first; the proxy goes to the first pending background view,
            // if any.
            bindImg(mBkgMap, drawable.getUrl(), true, drawable);
            // Source views get the proxy only if no background view took it; otherwise null makes
            // bindImg build fresh proxies.
            if (drawable.getBindedView() == null) {
                bindImg(mSrcMap, drawable.getUrl(), false, drawable);
            }
            else {
                bindImg(mSrcMap, drawable.getUrl(), false, null);
            }
            // A proxy that no view took, for example because every view had moved to another URL,
            // is recycled.
            if (drawable.getBindedView() == null) {
                drawable.recycle();
            }
            return true;
        }
        else if (msg.what == UPDATE_PROGRESS) {
            String url = msg.getData().getString("url");
            Drawable d = (Drawable) msg.obj;
            // Background and source views may both wait on the same URL, so both maps receive the
            // progress image.
            bindProgressImg(mBkgMap, url, true, d);
            bindProgressImg(mSrcMap, url, false, d);
            return true;
        }
        else if (msg.what == UPDATE_IMG_FAILED) {
            String url = (String) msg.obj;
            bindImageFail(mBkgMap, url, true);
            bindImageFail(mSrcMap, url, false);
            return true;
        }
        // Other message codes are left to the default handling.
        return false;
    }

    /**
     * Shows progress on every view still pending on url; all of them share the same progress
     * drawable.
     */
    private void bindProgressImg(@SuppressWarnings("rawtypes") Map map, String url, boolean bkg, Drawable progress) {
        if (progress == null) {
            return;
        }
        Object[] entrySet = map.entrySet().toArray();
        for (int i = 0; i < entrySet.length; i++) {
            Object bkUrl = ((Map.Entry<?, ?>) entrySet[i]).getValue();
            if (bkUrl instanceof String && url.equals(bkUrl)) {
                View view = (View) ((Map.Entry<?, ?>) entrySet[i]).getKey();
                if (view != null) {
                    Drawable d = mProgressMap.get(view);
                    // The previous progress image's handle is released before the map entry is
                    // overwritten.
                    if (d != null && d instanceof TBDrawable) {
                        ImagePool.instance().releaseImageHandler(((TBDrawable) d).getImageHandler());
                    }
                    mProgressMap.put(view, progress);

                    boolean done = false;
                    if (mImageBinderListener != null) {
                        done = mImageBinderListener.onProgressBind(url, progress, view);
                    }

                    if (!done) {
                        // A source-map view that is not an ImageView falls through and gets the
                        // progress image as its background.
                        if (!bkg && view instanceof ImageView) {
                            ((ImageView) view).setScaleType(mProgressScaleType);
                            ((ImageView) view).setImageDrawable(progress);
                        }
                        else {
                            view.setBackgroundDrawable(progress);
                        }
                    }
                }
            }
        }
    }

    /**
     * If the failure listener returns true the URL entry stays, and setDrawable with that URL
     * keeps returning false without downloading again.
     */
    @SuppressWarnings("unchecked")
    private void bindImageFail(@SuppressWarnings("rawtypes") Map map, String url, boolean bkg) {
        Object[] entrySet = map.entrySet().toArray();
        for (int i = 0; i < entrySet.length; i++) {
            Object bkUrl = ((Map.Entry<?, ?>) entrySet[i]).getValue();
            if (bkUrl instanceof String && url.equals(bkUrl)) {
                View view = (View) ((Map.Entry<?, ?>) entrySet[i]).getKey();

                boolean done = false;
                if (mBinderFailedListener != null) {
                    done = mBinderFailedListener.onBindFailed(url, bkg, view);
                }

                if (!done) {

                    // Removing the entry lets a later setDrawable with the same URL start a new
                    // download.
                    map.remove(view);
                }
            }
        }
    }

    /**
     * Memory-only lookup wrapped in a proxy tied to this binder; null when the image is not
     * cached.
     */
    private DrawableProxy getDrawableInMemInner(String url) {
        Drawable drawable = getDrawableInMem(url);
        if (drawable != null) {
            return DrawableProxy.obtain(drawable, url, this);
        }
        return null;
    }

    /**
     * Uses the subclass's getDrawable, called once a download has finished.
     */
    private DrawableProxy getDrawableInner(String url) {
        Drawable drawable = getDrawable(url);
        if (drawable != null) {
            return DrawableProxy.obtain(drawable, url, this);
        }
        return null;
    }

    /** 将url对应的图像绑定到View */
    @SuppressWarnings("unchecked")
    private boolean setDrawable(final String url, View view, @SuppressWarnings("rawtypes") Map map, boolean bkg) {
        return setDrawable(url, view, map, bkg, null);
    }

    /**
     * Returns true when the view ends up bound or cleared and false when the image will arrive
     * later; a download is only started when the view was not already pending on the same URL.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private boolean setDrawable(final String url, View view, Map map, boolean bkg, BitmapCreator bc) {
        if (Thread.currentThread().getId() != Looper.getMainLooper().getThread().getId()) {
            throw new CalledFromWrongThreadException();
        }
        // An existing entry decides the start: same bound URL returns true, another proxy is
        // detached and recycled, same pending URL returns false, another pending URL is cancelled.
        Object img = map.get(view);
        if (img != null) {
            if (img instanceof DrawableProxy) {
                // A recycled proxy with the same URL falls through and is bound again.
                if (url != null && url.equals(((DrawableProxy) img).getUrl()) && !((DrawableProxy) img).isRecycled()) {
                    TaoLog.Logi("ImageBinder", "rebind and loaded:" + url);
                    return true; // 已经在map中并且已经下载好图片了
                }
                else {
                    // The view is cleared before recycling so it never draws a recycled proxy.
                    if (bkg) {
                        view.setBackgroundDrawable(null);
                    }
                    else {
                        ((ImageView) view).setImageDrawable(null);
                    }
                    // 保证同一个View只保持一个图像引用
                    ((DrawableProxy) img).recycle();
                }
            }
            else if (img.equals(url)) {
                TaoLog.Logi("ImageBinder", "rebind and loading:" + url);
                return false;
            }
            else {
                // 取消原image请求
                cancelDownload((String) img);
            }
        }

        // A null URL unbinds the view after any old state was cleared above, and counts as done.
        if (url == null) {
            TaoLog.Logi("ImageBinder", "url is null error");
            map.remove(view);
            return true;
        }

        // A memory-cache hit binds synchronously, with no message or download.
        DrawableProxy drawableProxy = getDrawableInMemInner(url);
        if (drawableProxy != null) {
            // Unlike bindImg, the proxy stays in the map even when the listener handles the bind.
            drawableProxy.setBindedView(view);
            boolean done = false;
            if (mImageBinderListener != null) {
                done = mImageBinderListener.onImageBind(url, bkg, drawableProxy.getRealDrawable(), view);
            }

            if (!done) {
                TaoLog.Logd("ImageBinder", "done:" + url);
                if (bkg) {
                    view.setBackgroundDrawable(drawableProxy);
                }
                else {
                    ((ImageView) view).setImageDrawable(drawableProxy);
                }
            }
            map.put(view, drawableProxy);
            TaoLog.Logd("ImageBinder", "image binded:" + url);
            return true;
        }

        TaoLog.Logd("ImageBinder", "image to be downloaded:" + url);
        // Progress needs both showProgress(true) and a ProgressImageMaker.
        if (isShowProgress() && mPercentImageMaker != null) {
            if (!bkg && view instanceof ImageView) {
                // Saved so bindImg can restore the scale type that the progress image overrides.
                mScaleTypeMap.put(view, ((ImageView) view).getScaleType());
            }
            Drawable d = mPercentImageMaker.getProgressImage(0, url);
            if (d != null) {

                boolean done = false;
                if (mImageBinderListener != null) {
                    done = mImageBinderListener.onProgressBind(url, d, view);
                }

                if (!done) {
                    if (bkg) {
                        view.setBackgroundDrawable(d);
                    }
                    else {
                        ((ImageView) view).setScaleType(mProgressScaleType);
                        ((ImageView) view).setImageDrawable(d);
                    }
                }
                // Stored even when the listener handled it, so a later progress step or the final
                // bind releases its handle.
                mProgressMap.put(view, d);

            }
        }
        // The pending entry is written before the download starts, so its callbacks can find this
        // view.
        map.put(view, url);

        // A BitmapCreator, when given, selects the other downloadImg overload.
        if (bc == null) {
            downloadImg(url);
        }
        else {
            downloadImg(url, bc);
        }

        // The image will be bound later by handleMessage.
        return false;
    }

    protected abstract void releaseDrawable(Drawable drawable);

    /**
     * Must return null when the image is not already in memory, which sends setDrawable down the
     * download path.
     */
    protected abstract Drawable getDrawableInMem(String url);

    /**
     * Called from onImageDownloaded; a null result is handled as a failed download.
     */
    protected abstract Drawable getDrawable(String url);

    protected abstract void downloadImg(String url);

    protected abstract void downloadImg(String url, BitmapCreator bc);

    /**
     * Called when a view's pending URL is replaced by a different one.
     */
    protected abstract void cancelDownload(String url);

    public abstract void destroy();

    // progress image
    private boolean                  mShowProgress       = false;
    /**
     * Applied to ImageViews only while they show a progress image.
     */
    private ImageView.ScaleType      mProgressScaleType  = ImageView.ScaleType.CENTER;
    private ProgressImageMaker       mPercentImageMaker;
    /**
     * A listener returning true from onImageBind or onProgressBind stops the binder from setting
     * that drawable itself.
     */
    private ImageBinderListener      mImageBinderListener;
    /**
     * Returning true from onBindFailed keeps the view's pending URL entry.
     */
    private ImageBinderFailedListener mBinderFailedListener;

    /**
     * Showing progress also needs a ProgressImageMaker; without one nothing is drawn.
     */
    public void showProgress(boolean show) {
        mShowProgress = show;
    }

    public boolean isShowProgress() {
        return mShowProgress;
    }

    private Drawable getPercentImage(int percent, String url) {
        if (mPercentImageMaker != null) {
            return mPercentImageMaker.getProgressImage(percent, url);
        }
        return null;
    }

    public void setProgressImageMaker(ProgressImageMaker maker) {
        mPercentImageMaker = maker;
    }

    public void setProgressScaleType(ImageView.ScaleType scaleType) {
        mProgressScaleType = scaleType;
    }

    public void setImageBinderListener(ImageBinderListener listener) {
        mImageBinderListener = listener;
    }

    public void setImageBinderFailedListener(ImageBinderFailedListener listener) {
        mBinderFailedListener = listener;
    }

}
