/*
 * Holds one pool image: the URL, cache policy and creator it was requested with, the bitmap once
 * the pool caches it, and a count of drawables in use that keeps the pool from evicting it.
 */
package com.taobao.tao.imagepool;

import android.graphics.Bitmap;

import com.taobao.tao.imagepool.utility.TBDrawable;

/**
 * The pool's entry for one image URL: its bitmap and how many drawables use it.
 */
public class ImageHandler {
    final String mUrl;
    final int mCachePolicy;
    final BitmapCreator mCreator;
    /**
     * Set by the pool when it caches the image, and null until then.
     */
    volatile Bitmap mBitmap;
    volatile int mRef;
    String mViewTag;

    ImageHandler(String url, int cachePolicy, BitmapCreator creator) {
        mUrl = url;
        mCachePolicy = cachePolicy;
        mCreator = creator;
    }

    public TBDrawable getDrawable() {
        return getDrawable(null);
    }

    /**
     * A new drawable of the bitmap, converted when a convertor is given, or null without a
     * bitmap. Each drawable holds one reference until ImagePool.releaseImageHandler.
     */
    public synchronized TBDrawable getDrawable(BitmapConvertor convertor) {
        Bitmap bm = mBitmap;
        if (bm != null && convertor != null) {
            // A convertor may return another bitmap, and its drawable still counts against this
            // handler.
            bm = convertor.convertTo(bm);
        }
        if (bm == null) {
            return null;
        }
        mRef++;
        return new TBDrawable(bm, this);
    }

    /** Name of the group that asked for the image, for the pool's log. */
    public void setViewTag(String tag) {
        mViewTag = tag;
    }

    synchronized void release() {
        // The count never goes below zero, so an extra release is ignored.
        if (mRef > 0) {
            mRef--;
        }
    }
}
