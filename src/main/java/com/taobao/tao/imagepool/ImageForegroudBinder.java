/*
 * Sets a drawable as an ImageView's foreground image and clears it on unbind; any other view type
 * is left unchanged and only logged.
 */
package com.taobao.tao.imagepool;

import android.graphics.drawable.Drawable;
import android.taobao.util.TaoLog;
import android.view.View;
import android.widget.ImageView;

public class ImageForegroudBinder implements ImageBinder
{
	public boolean bindImg2View(Drawable d, View v)
	{
		if(v instanceof ImageView)
		{
			((ImageView)v).setImageDrawable(d);
		}
		else
		{
			TaoLog.Logd("TaoSdk.ImgPool", "ImageForegroudBinder::bindImg2View view is not a ImageView!");
		}
		// Returns true even when the view was not an ImageView and nothing was bound.
		return true;
	}
	public boolean unbind(View v)
	{
		if(v instanceof ImageView)
		{
			((ImageView)v).setImageDrawable(null);
		}
		else
		{
			TaoLog.Logd("TaoSdk.ImgPool", "ImageForegroudBinder::unbind view is not a ImageView!");
		}
		return true;
	}
}
