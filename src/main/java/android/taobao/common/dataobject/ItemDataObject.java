/*
 * Serializable so a cached page can be written together with its items; data itself must also be
 * Serializable for that write to succeed.
 */
package android.taobao.common.dataobject;

import java.io.Serializable;

/**
 * One row of a list page: the parsed item of the answer's list.
 */
public class ItemDataObject implements Serializable {
	private static final long serialVersionUID = 1L;

	private Object data;

	public void setData(Object data) {
		this.data = data;
	}

	public Object getData() {
		return data;
	}
}
