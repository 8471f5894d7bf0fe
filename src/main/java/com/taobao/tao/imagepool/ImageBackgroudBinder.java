/*
 * Binds a drawable as a view's background and clears it on unbind; both calls always report
 * success.
 */
package com.taobao.tao.imagepool;

import android.graphics.drawable.Drawable;
import android.view.View;

public class ImageBackgroudBinder implements ImageBinder
{
	public boolean bindImg2View(Drawable d, View v)
	{
		v.setBackgroundDrawable(d);
		return true;
	}
	public boolean unbind(View v)
	{
		v.setBackgroundDrawable(null);
		return true;
	}
}
