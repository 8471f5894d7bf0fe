/*
 * Checks that the third constructor argument caps the bytes kept: with 5, writes past the cap are
 * cut off silently, and with 0 there is no cap.
 */
package com.taobao.volley.toolbox;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PoolingByteArrayOutputStreamExtTest {

	@Test
	public void writesStopAtTheLimit() {
		PoolingByteArrayOutputStreamExt out = new PoolingByteArrayOutputStreamExt(new ByteArrayPool(4096), 4, 5);
		out.write(new byte[] {1, 2, 3}, 0, 3);
		// Only 4 and 5 from this write fit under the limit; 8 and 9 are then dropped whole.
		out.write(new byte[] {4, 5, 6, 7}, 0, 4);
		out.write(8);
		out.write(new byte[] {9}, 0, 1);
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, out.toByteArray());

		// no limit: grows past its first buffer
		PoolingByteArrayOutputStreamExt free = new PoolingByteArrayOutputStreamExt(new ByteArrayPool(4096), 4, 0);
		free.write(new byte[1000], 0, 1000);
		assertEquals(1000, free.size());
	}
}
