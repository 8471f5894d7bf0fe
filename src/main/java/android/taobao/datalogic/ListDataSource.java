/*
 * Only fixes the result class to PageDataObject; the two-argument constructor passes TMP_CACHE as
 * the cache type.
 */
package android.taobao.datalogic;

import android.app.Application;
import android.taobao.common.dataobject.PageDataObject;
import android.taobao.common.i.DLConnectorHelper;

/**
 * DataSourceImpl whose results are PageDataObject pages.
 */
public class ListDataSource extends DataSourceImpl {

	public ListDataSource(DLConnectorHelper helper, Application context) {
		this(helper, TMP_CACHE, context);
	}

	public ListDataSource(DLConnectorHelper helper, int type, Application context) {
		super(helper, type, context, PageDataObject.class);
	}
}
