/*
 * Base for business classes: it holds the Application and a SafeHandler built on the main looper
 * with this object as its Handler.Callback. handleMessage returns false here, and destroy drops
 * the application reference and destroys and clears the handler.
 */
package com.taobao.business;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.taobao.util.SafeHandler;

/**
 * 业务操作基类
 * 
 */
public class BaseBusiness implements Handler.Callback
{

	/**
	 *  Application
	 */
	protected Application mApplication;
	
	/**
	 *  业务操作总线程Handler
	 */
	protected SafeHandler mHandler;
	
	public BaseBusiness(Application app)
	{
		mApplication = app;
		mHandler = new SafeHandler(Looper.getMainLooper(), this);
	}
	
	public boolean handleMessage(Message msg)
	{
		return false;
	}
	
	public void destroy()
	{
		mApplication = null;
		if (mHandler != null)
		{
			mHandler.destroy();
			mHandler = null;
		}
	}
}
