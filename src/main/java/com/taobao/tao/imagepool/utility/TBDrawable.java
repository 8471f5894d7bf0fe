/*
 * Wraps a pool bitmap as a BitmapDrawable and keeps the ImageHandler it came from, so its user can
 * pass that handler to ImagePool.releaseImageHandler when done.
 */
package com.taobao.tao.imagepool.utility;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.taobao.tao.imagepool.ImageHandler;

/**
 * A BitmapDrawable of the image pool that knows the handler it is to be released to.
 */
public class TBDrawable extends BitmapDrawable {
	private ImageHandler mImageHandler;

	public TBDrawable(Bitmap bitmap, ImageHandler handler) {
		super(null, bitmap);
		mImageHandler = handler;
	}

	public ImageHandler getImageHandler() {
		return mImageHandler;
	}
}
