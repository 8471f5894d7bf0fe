/*
 * Checks that destroy releases the listener, application and handler. A message queued before
 * destroy must never reach handleMessage, even when the main looper runs afterwards. A second
 * destroy, and later sends through the old handler, must not reach it either.
 */
package com.taobao.business;

import static org.junit.Assert.*;

import android.os.Message;
import android.taobao.apirequest.ApiID;
import android.taobao.apirequest.ApiResult;
import android.taobao.util.SafeHandler;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BaseRemoteBusinessTest {

	@Test
	public void destroyDropsListenerApplicationAndQueuedMessages() {
		final List<Message> handled = new ArrayList<Message>();
		BaseRemoteBusiness b = new BaseRemoteBusiness(RuntimeEnvironment.getApplication()) {
			@Override
			public boolean handleMessage(Message msg) {
				handled.add(msg);
				return true;
			}
		};
		b.setRemoteBusinessRequestListener(new IRemoteBusinessRequestListener() {
			public void onSuccess(BaseRemoteBusiness business, Object requestDo, int requestType, Object resultObj) {
			}

			public void onError(BaseRemoteBusiness business, Object requestDo, int requestType, ApiID apiID, ApiResult apiResult) {
			}
		});
		// Kept because destroy nulls the field, so messages can still be sent through the same
		// handler afterwards.
		SafeHandler handler = b.mHandler;
		handler.sendMessage(Message.obtain());
		b.destroy();
		// Runs whatever the main looper holds; handleMessage would add any message it got to
		// handled.
		ShadowLooper.idleMainLooper();
		assertTrue(handled.isEmpty());
		assertNull(b.mRequestListener);
		assertNull(b.mApplication);
		assertNull(b.mHandler);
		// a second destroy finds nothing to release
		b.destroy();
		handler.sendMessage(Message.obtain());
		ShadowLooper.idleMainLooper();
		assertTrue(handled.isEmpty());
	}
}
