/*
 * Caps a pooled byte output stream at limitLen bytes. Writes past the cap are cut short or
 * silently dropped, and a limit of zero or less means no cap.
 */
package com.taobao.volley.toolbox;

public class PoolingByteArrayOutputStreamExt extends PoolingByteArrayOutputStream {

	public PoolingByteArrayOutputStreamExt(ByteArrayPool pool, int size,int limit) {
		super(pool, size);
		limitLen = limit;
	}
	
	int limitLen = 0;
	
	@Override
	public synchronized void write(byte[] buffer, int offset, int len) {
		if(limitLen>0){
			// For example, with limit 100, size 90 and len 20, len becomes 10 and only the first
			// 10 bytes from offset are written; once size reaches 100, nothing more is written.
			if(size()+len>limitLen){
				//分析应该写多少
				len = limitLen - size();
				if(len<=0) return;// 无需写入
			}
		}
		super.write(buffer, offset, len);
	}
	
	@Override
	public synchronized void write(int oneByte) {
		if(limitLen>0){
			if(size()+1>limitLen) return;
		}
		super.write(oneByte);
	}
	
}
