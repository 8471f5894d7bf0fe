/*
 * Stand-in for the HTTP library (Volley fork)'s PoolingByteArrayOutputStream: a
 * ByteArrayOutputStream whose buffers come from a ByteArrayPool and go back to it on growth and
 * on close.
 */
package com.taobao.volley.toolbox;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PoolingByteArrayOutputStream extends ByteArrayOutputStream {
	private final ByteArrayPool mPool;

	public PoolingByteArrayOutputStream(ByteArrayPool pool, int size) {
		mPool = pool;
		buf = mPool.getBuf(Math.max(size, 256));
	}

	@Override
	public void close() throws IOException {
		mPool.returnBuf(buf);
		// Volley sets buf to null here; this stub leaves an empty buffer, so later writes still
		// work.
		buf = new byte[0];
		count = 0;
		super.close();
	}

	private void expand(int more) {
		if (count + more <= buf.length) {
			return;
		}
		byte[] bigger = mPool.getBuf((count + more) * 2);
		System.arraycopy(buf, 0, bigger, 0, count);
		mPool.returnBuf(buf);
		buf = bigger;
	}

	@Override
	public synchronized void write(byte[] buffer, int offset, int len) {
		expand(len);
		super.write(buffer, offset, len);
	}

	@Override
	public synchronized void write(int oneByte) {
		expand(1);
		super.write(oneByte);
	}
}
