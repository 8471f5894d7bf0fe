/*
 * Response wrapper whose getData returns the parsed GetTimeStampData, which TimeStampManager casts
 * back to read the server time.
 */
package com.taobao.tao.timestamp;

import android.taobao.apirequest.BaseOutDo;
import android.taobao.common.i.IMTOPDataObject;

public class GetTimeStampResponse extends BaseOutDo implements IMTOPDataObject{
	private GetTimeStampData data;
	@Override
	public Object getData() {
		return this.data;
	}
	public void setData(GetTimeStampData data) {
		this.data = data;
	}
}
