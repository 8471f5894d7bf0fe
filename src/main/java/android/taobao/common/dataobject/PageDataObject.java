/*
 * Public fields are filled by the parser and read by the list logic. isSuccess is true only when
 * errorCode is exactly "SUCCESS", so a null or any other code counts as failure.
 */
package android.taobao.common.dataobject;

import android.taobao.apirequest.ApiResult;

import java.io.Serializable;

/**
 * One page of a list answer: its items, the list's total count and the gateway error.
 */
public class PageDataObject implements Serializable {
	private static final long serialVersionUID = 1L;

	public ItemDataObject[] data;
	public int totalnum;
	public String errorCode;
	public String errStr;
	/** the exchange's result; not stored with a cached page */
	public transient ApiResult result;
	/** already written to a cache */
	public boolean isCached;
	/** times ListDataLogic re-posted this page */
	public int dealedTime;

	public boolean isSuccess() {
		return "SUCCESS".equals(errorCode);
	}
}
