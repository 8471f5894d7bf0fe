/*
 * Holds the caller's list by reference, so changes made to it show after notifyDataSetChanged; a
 * null list gives a count of 0 and null items.
 */
package android.taobao.datalogic;

import android.taobao.common.dataobject.ItemDataObject;
import android.taobao.imagebinder.ImageBinder;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Adapter over the item list that ListDataLogic fills; a subclass supplies getView.
 */
public abstract class ListBaseAdapter extends BaseAdapter {
	protected ArrayList<ItemDataObject> dataList;
	protected ImageBinder imgBinder;

	public void setDataList(ArrayList<ItemDataObject> list) {
		dataList = list;
	}

	public void setImgBinder(ImageBinder binder) {
		imgBinder = binder;
	}

	public int getCount() {
		return dataList == null ? 0 : dataList.size();
	}

	public Object getItem(int position) {
		return dataList == null ? null : dataList.get(position);
	}

	public long getItemId(int position) {
		// Row ids are positions, so they shift when rows are added at the top.
		return position;
	}

	/** Drops the list and binder. */
	public void destroy() {
		dataList = null;
		imgBinder = null;
	}
}
