/*
 * Declares a helper that checks support for typed image bytes and decodes them into a Bitmap.
 */
package com.taobao.tao.imagepool.utility;

import android.graphics.Bitmap;

/**
 * 图片转换辅助接口
 *
 */
public interface IBitmapHelper {
	
	public Bitmap Bytes2Bimap(byte[] sourceData , String type) ;
	
	public boolean isSupport(byte[] sourceData , String type);
	
}
