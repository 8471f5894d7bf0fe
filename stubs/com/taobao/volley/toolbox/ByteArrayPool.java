/*
 * Stand-in for the HTTP library (Volley fork)'s ByteArrayPool: keeps returned byte arrays, up to
 * a total size, to hand out again instead of allocating.
 */
package com.taobao.volley.toolbox;

import java.util.ArrayList;
import java.util.List;

public class ByteArrayPool {
	private final List<byte[]> mBuffers = new ArrayList<byte[]>();
	private final int mSizeLimit;
	private int mCurrentSize;

	/** @param sizeLimit most bytes the pool keeps */
	public ByteArrayPool(int sizeLimit) {
		mSizeLimit = sizeLimit;
	}

	/** A kept array of at least len bytes (the smallest such), or a new one. */
	public synchronized byte[] getBuf(int len) {
		byte[] best = null;
		for (byte[] b : mBuffers) {
			if (b.length >= len && (best == null || b.length < best.length)) {
				best = b;
			}
		}
		if (best == null) {
			return new byte[len];
		}
		mBuffers.remove(best);
		mCurrentSize -= best.length;
		return best;
	}

	/** Keeps buf for reuse, dropping the oldest kept arrays past the size limit. */
	public synchronized void returnBuf(byte[] buf) {
		if (buf == null || buf.length > mSizeLimit) {
			return;
		}
		mBuffers.add(buf);
		mCurrentSize += buf.length;
		while (mCurrentSize > mSizeLimit) {
			mCurrentSize -= mBuffers.remove(0).length;
		}
	}
}
