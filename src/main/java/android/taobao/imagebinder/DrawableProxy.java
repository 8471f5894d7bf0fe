/*
 * Stands in for a real Drawable and forwards Drawable calls to it while it holds one, so the real
 * image can be released and loaded again later. flushImg2Cache hands the real drawable to the
 * owning ImageBinder and clears the field. The next draw asks the owner for it from memory, and if
 * that fails it asks the owner to bind the URL to the view again. Proxies are reused through a
 * static linked free list capped at MAX_POOL_SIZE: obtain takes one from the list and recycle puts
 * one back. The list and its count are guarded by sPoolSync.
 */
package android.taobao.imagebinder;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.taobao.util.TaoLog;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * ImageBinder专用的Drawable的代理类，进行智能内存管理
 * Drawable描画的时候，如果在MemoryCache中没有被找到，则重新在LocalCache中loadUrl，
 * 如果在LocalCache中也没有被找到，则从队列中下载回来，重新setDrawable到原来的hostView上
 */
public class DrawableProxy extends Drawable{
	/**
	 * Next entry in the free list; it is only set while this proxy sits in the pool.
	 */
	protected DrawableProxy mNext;
	private static DrawableProxy sPool;

	private static Object sPoolSync = new Object();
	private static int sPoolSize = 0;

	/**
	 * When the pool already holds this many proxies, recycle leaves the proxy out and it is simply
	 * dropped.
	 */
	private static final int MAX_POOL_SIZE = 50;

	/**
	 * A proxy taken from the pool keeps the zero bounds that recycle gave it, while a newly built
	 * one copies srcDrawable's bounds.
	 */
	public static DrawableProxy obtain(Drawable srcDrawable,String url,ImageBinder imageBinder){
		synchronized (sPoolSync) {
			if (sPool != null) {
				DrawableProxy m = sPool;
				sPool = m.mNext;
				m.mNext = null;
				m.mIsRecycled = false;
				m.mUrl = url;
				m.mOwner = imageBinder;
				m.mRealDrawable = srcDrawable;
				sPoolSize--;
				return m;
			}
		}

		// The constructor calls srcDrawable.getBounds(), so srcDrawable must not be null on this
		// path.
		return new DrawableProxy(srcDrawable,url,imageBinder);
	}

	@Override
	protected void finalize() throws Throwable {
		// After recycle, mRealDrawable is already null, so this makes no call on the null owner.
		flushImg2Cache();
		super.finalize();
	}

	protected Drawable mRealDrawable; //实际的Drawable
	private String mUrl; //图片的url
	private boolean mIsRecycled; //是否被回收
	private ImageBinder mOwner; //拥有imageBinder
	private View mBindedView; //绑定的view

	private DrawableProxy(Drawable srcDrawable,String url,ImageBinder imageBinder) {
		TaoLog.Logd("DrawableProxy","create DrawableProxy:"+url);
		mRealDrawable = srcDrawable;
		mUrl = url;
		mIsRecycled = false;
		mOwner = imageBinder;
		super.setBounds(mRealDrawable.getBounds());
	}
	
	/**
	 * Returns -1 when there is no real drawable, when it is not a BitmapDrawable, or when it has
	 * no bitmap.
	 */
	public int getBitmapWidth() {
		int width = -1;

		if (null != mRealDrawable && mRealDrawable instanceof BitmapDrawable) {
			BitmapDrawable drawable = (BitmapDrawable) mRealDrawable;

			Bitmap bitmap = drawable.getBitmap();

			if (null != bitmap) {
				width = bitmap.getWidth();
			}
		}
		return width;
	}
	
	
	
	public void draw(Canvas canvas) {
		// A reload is tried only for a live proxy whose real drawable was flushed.
		if(!mIsRecycled && mRealDrawable == null){
			TaoLog.Logd("DrawableProxy","reload:"+this.mUrl);
			mRealDrawable = mOwner.getDrawableInMem(mUrl);
			if(mRealDrawable == null){ //从本地调入失败
				if(mBindedView != null){
					// Marking the proxy as recycled stops later draws from retrying. A view that
					// is not using this proxy as its background must be an ImageView, or the cast
					// below fails.
					mIsRecycled = true;
					if(mBindedView.getBackground() == this){
						mOwner.setBackgroundDrawable(mUrl, mBindedView);
					}
					else{
						mOwner.setImageDrawable(mUrl, (ImageView)mBindedView);
					}
				}
			}else{
				// A drawable with all-zero bounds takes the proxy's bounds. With a bound view,
				// this pass stops and the view is laid out and drawn again. With no bound view,
				// drawing goes on below.
				if(mRealDrawable.getBounds().left == 0 && mRealDrawable.getBounds().right == 0 && mRealDrawable.getBounds().top == 0 && mRealDrawable.getBounds().bottom == 0){
					mRealDrawable.setBounds(this.getBounds());
					if(mBindedView != null){
						mBindedView.requestLayout();
						mBindedView.invalidate();
						return;
					}
				}
			}
		}
		// This draws nothing when the reload failed.
		if (mRealDrawable != null){
			mRealDrawable.setBounds(this.getBounds());
			mRealDrawable.draw(canvas);
		}
		
	}

	protected String getUrl(){
		return mUrl;
	}

	protected boolean isRecycled(){
		return mIsRecycled;
	}

	/**
	 * 将mRealDrawable进行缓存操作
	 */
	protected void flushImg2Cache(){
		// The field is cleared before the owner gets the drawable, so later calls act as if the
		// proxy were flushed. Invalidating the view brings a draw that loads the drawable again.
		TaoLog.Logd("DrawableProxy","cache img:"+this.mUrl);
		if(mRealDrawable != null){
			Drawable tmpDrawable = mRealDrawable;
			mRealDrawable = null;
			mOwner.releaseDrawable(tmpDrawable);
			if(mBindedView != null){
				mBindedView.invalidate();
			}
		}
	}

	protected View getBindedView(){
		return this.mBindedView;
	}

	/**
	 * After this call, the URL, owner and view are gone, and the proxy is only usable again
	 * through obtain.
	 */
	protected void recycle(){
		TaoLog.Logd("DrawableProxy","recycle:"+this.mUrl);
		flushImg2Cache();
		mIsRecycled = true;
		mUrl = null;
		mBindedView = null;
		mOwner = null;
		// The real drawable is already null here, so only the proxy's own bounds are zeroed.
		this.setBounds(0, 0, 0, 0);
		synchronized (sPoolSync) {
			if (sPoolSize < MAX_POOL_SIZE) {
				mNext = sPool;
				sPool = this;
				sPoolSize++;
			}
		}
	}

	protected void setBindedView(View view){
		this.mBindedView = view;
	}


	/**
	 * Like the other forwarding setters below, this one drops the value while no real drawable is
	 * held; the value is not kept for a drawable loaded later.
	 */
	@Override
	public void setFilterBitmap(boolean filter) {
		if (mRealDrawable != null) {
			mRealDrawable.setFilterBitmap(filter);
		}
	}

	@Override
	public void setDither(boolean dither) {
		if(mRealDrawable != null){
			mRealDrawable.setDither(dither);
		}
	}

	@Override
	public int getChangingConfigurations() {
		if(mRealDrawable != null){
			return mRealDrawable.getChangingConfigurations();
		}
		return super.getChangingConfigurations();
	}

	@Override
	public void setAlpha(int alpha) {
		if(mRealDrawable != null){
			mRealDrawable.setAlpha(alpha);
		}
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		if(mRealDrawable != null){
			mRealDrawable.setColorFilter(cf);
		}
	}

	@Override
	public void inflate(Resources r, XmlPullParser parser, AttributeSet attrs)
	throws XmlPullParserException, IOException {
		if(mRealDrawable != null){
			mRealDrawable.inflate(r, parser, attrs);
		}
	}

	@Override
	public int getIntrinsicWidth() {
		if(mRealDrawable != null){
			return mRealDrawable.getIntrinsicWidth();
		}
		return super.getIntrinsicWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		if(mRealDrawable != null){
			return mRealDrawable.getIntrinsicHeight();
		}
		return super.getIntrinsicHeight();
	}

	@Override
	public int getOpacity() {
		if(mRealDrawable != null){
			return mRealDrawable.getOpacity();
		}
		// With no real drawable, opacity cannot be known.
		return PixelFormat.UNKNOWN;
	}

	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		// The proxy's bounds are updated first, so they are kept even while no real drawable is
		// held; draw copies them to the real drawable.
		super.setBounds(left, top, right, bottom);
		if(mRealDrawable != null){
			mRealDrawable.setBounds(left, top, right, bottom);
		}
	}

	@Override
	public void setBounds(Rect bounds) {
		super.setBounds(bounds);
		if(mRealDrawable != null){
			mRealDrawable.setBounds(bounds);
		}
	}

	@Override
	public void setChangingConfigurations(int configs) {
		if(mRealDrawable != null){
			mRealDrawable.setChangingConfigurations(configs);
		}
	}

	@Override
	public void setColorFilter(int color, PorterDuff.Mode mode) {
		if(mRealDrawable != null){
			mRealDrawable.setColorFilter(color, mode);
		}
	}

	@Override
	public void clearColorFilter() {
		if(mRealDrawable != null){
			mRealDrawable.clearColorFilter();
		}
	}

	@Override
	public boolean isStateful() {
		if(mRealDrawable != null){
			return mRealDrawable.isStateful();
		}
		return super.isStateful();
	}

	@Override
	public boolean setState(int[] stateSet) {
		if(mRealDrawable != null){
			return mRealDrawable.setState(stateSet);
		}
		return super.setState(stateSet);
	}

	@Override
	public int[] getState() {
		if(mRealDrawable != null){
			return mRealDrawable.getState();
		}
		return super.getState();
	}

	@Override
	public boolean setVisible(boolean visible, boolean restart) {
		if(mRealDrawable != null){
			return mRealDrawable.setVisible(visible, restart);
		}
		return super.setVisible(visible, restart);
	}

	@Override
	public Region getTransparentRegion() {
		if(mRealDrawable != null){
			return mRealDrawable.getTransparentRegion();
		}
		return super.getTransparentRegion();
	}

	@Override
	public int getMinimumWidth() {
		if(mRealDrawable != null){
			return mRealDrawable.getMinimumWidth();
		}
		return super.getMinimumWidth();
	}

	@Override
	public int getMinimumHeight() {
		if(mRealDrawable != null){
			return mRealDrawable.getMinimumHeight();
		}
		return super.getMinimumHeight();
	}

	@Override
	public boolean getPadding(Rect padding) {
		if(mRealDrawable != null){
			return mRealDrawable.getPadding(padding);
		}
		return super.getPadding(padding);
	}
	
	/**
	 * Returns null after a flush or a recycle.
	 */
	public Drawable getRealDrawable(){
		return this.mRealDrawable;
	}


}
