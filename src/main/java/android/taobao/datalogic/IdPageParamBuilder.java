/*
 * Keeps a window of held pages, fstPageNo to lstPageNo (both 0 when empty), plus lastIds, which
 * grows only when a page beyond all loaded ones arrives. Every get*Param call writes the page's
 * start id and size into the shared param and returns that same object, so a Parameter already
 * returned changes on the next call.
 */
package android.taobao.datalogic;

import android.taobao.apirequest.ReflectUtil;
import android.taobao.common.dataobject.PageDataObject;
import android.taobao.util.Parameter;

import java.util.ArrayList;
import java.util.Map;

/**
 * Pages by item id: a page is asked for with the id of the item before it (mNextIndexKey, empty for
 * the first page). A page shorter than pageSize is the last.
 */
public class IdPageParamBuilder extends ParameterBuilder {
	/** field of an item that holds its id */
	protected String mIdKey = "id";

	/** id of the last item of each page loaded since clearState; index = page number - 1 */
	private ArrayList<String> lastIds = new ArrayList<String>();
	private int fstPageNo = 0, lstPageNo = 0;

	@Override
	public boolean putLstPage(PageDataObject pdo) {
		if (isFinished || pdo.data == null || pdo.data.length == 0) {
			return false;
		}
		// A page that was removed from the end and is loaded again already has its entry, so only
		// a new farthest page adds an id.
		if (lstPageNo == lastIds.size()) {
			Object item = pdo.data[pdo.data.length - 1].getData();
			// Items may be maps or objects; a missing id is stored as the text "null" by
			// String.valueOf.
			Object id = item instanceof Map ? ((Map<?, ?>) item).get(mIdKey)
					: ReflectUtil.getFieldValueByName(mIdKey, item);
			lastIds.add(String.valueOf(id));
		}
		lstPageNo++;
		if (fstPageNo == 0) {
			fstPageNo = 1;
		}
		// E.g. pageSize 20 and 7 items: isFinished becomes true, and getNxtPageParam then returns
		// null.
		isFinished = pdo.data.length < pageSize;
		totalNum = pdo.totalnum;
		isBeginning = fstPageNo <= 1;
		return true;
	}

	@Override
	public boolean removeLstPage(PageDataObject pdo) {
		// The window never shrinks below one page, so a remove fails when only one page is held.
		if (lstPageNo <= fstPageNo) {
			return false;
		}
		lstPageNo--;
		isFinished = false;
		return true;
	}

	@Override
	public boolean putFstPage(PageDataObject pdo) {
		// The front can move back only over pages removed earlier; page 1 is the floor.
		if (fstPageNo <= 1) {
			return false;
		}
		fstPageNo--;
		isBeginning = fstPageNo <= 1;
		return true;
	}

	@Override
	public boolean removeFstPage(PageDataObject pdo) {
		if (lstPageNo <= fstPageNo) {
			return false;
		}
		fstPageNo++;
		isBeginning = fstPageNo <= 1;
		return true;
	}

	@Override
	public void clearState() {
		lastIds.clear();
		fstPageNo = 0;
		lstPageNo = 0;
		totalNum = 0;
		isFinished = false;
		isBeginning = true;
	}

	private Parameter pageParam(int pageNo) {
		if (param != null) {
			// Page n starts after the last id of page n-1, which sits at index n-2; e.g. page 3
			// sends lastIds.get(1), and page 1 sends an empty string.
			param.putParam(mNextIndexKey, pageNo > 1 ? lastIds.get(pageNo - 2) : "");
			param.putParam(mPageSizeKey, Integer.toString(pageSize));
		}
		return param;
	}

	@Override
	public Parameter getPrePageParam() {
		return fstPageNo <= 1 ? null : pageParam(fstPageNo - 1);
	}

	@Override
	public Parameter getNxtPageParam() {
		return isFinished ? null : pageParam(lstPageNo + 1);
	}

	@Override
	public Parameter getFstPageParam() {
		return fstPageNo <= 0 ? null : pageParam(fstPageNo);
	}

	@Override
	public Parameter getLstPageParam() {
		return lstPageNo <= 0 ? null : pageParam(lstPageNo);
	}

	@Override
	protected Parameter getOriginPageParam() {
		return pageParam(1);
	}
}
