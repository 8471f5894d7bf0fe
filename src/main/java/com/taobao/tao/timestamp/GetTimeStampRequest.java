/*
 * Request object carrying the timestamp API name, the version and the NEED_ECODE flag as public
 * fields.
 */
package com.taobao.tao.timestamp;

import android.taobao.common.i.IMTOPDataObject;

public class GetTimeStampRequest implements IMTOPDataObject{
	public String API_NAME 			 = "mtop.common.getTimestamp";
	public String VERSION    		     = "*";
	public boolean NEED_ECODE   		 = false;
}
