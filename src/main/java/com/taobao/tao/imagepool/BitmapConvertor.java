/*
 * Declares a single-method contract that turns one Bitmap into another.
 */
package com.taobao.tao.imagepool;

import android.graphics.Bitmap;

public interface BitmapConvertor {
    Bitmap convertTo(Bitmap bm);
}
