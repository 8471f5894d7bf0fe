/*
 * Contract for attaching a Drawable to a View and later detaching it.
 */
package com.taobao.tao.imagepool;

import android.graphics.drawable.Drawable;
import android.view.View;

public interface ImageBinder
{
	boolean bindImg2View(Drawable d, View v);
	boolean unbind(View v);
}
