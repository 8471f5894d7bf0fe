/*
 * Declares a contract that produces a Bitmap from a given file name.
 */
package com.taobao.tao.imagepool;

import android.graphics.Bitmap;

public interface BitmapCreator {

    Bitmap createBitmap(String fileName);

}
