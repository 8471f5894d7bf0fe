/*
 * Subclasses keep the window of pages held and return true from put/remove when the window moved;
 * the get*Param results give the request for the page before or after it. The key fields name the
 * request fields a scheme writes into param, while totalNum, isFinished and isBeginning are set by
 * subclasses and read through the getters.
 */
package android.taobao.datalogic;

import android.taobao.common.dataobject.PageDataObject;
import android.taobao.util.Parameter;

/**
 * Builds the request parameters of each page and tracks which pages ListDataLogic holds.
 */
public abstract class ParameterBuilder {
	/** request field names of the list API: page number, page size, start index */
	protected String mPageKey = "page";
	protected String mPageSizeKey = "pageSize";
	/**
	 * Names the request field that holds a page's start; IdPageParamBuilder writes the previous
	 * page's last id into it.
	 */
	protected String mNextIndexKey = "startIndex";

	/** the caller's request parameters; the page fields are written into it */
	protected Parameter param;
	/**
	 * Default of 20 items per page; setPageSize stores any value without a check.
	 */
	protected int pageSize = 20;
	protected int totalNum;
	/**
	 * Start state of an empty list: not finished, and at the beginning.
	 */
	protected boolean isFinished = false;
	protected boolean isBeginning = true;

	public void setParam(Parameter param) {
		this.param = param;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getPageSize() {
		return pageSize;
	}

	public int getTotalNum() {
		return totalNum;
	}

	/** the first page held is the list's first */
	public boolean isRechBegin() {
		return isBeginning;
	}

	/** the last page held is the list's last */
	public boolean isFinish() {
		return isFinished;
	}

	/** Records a page added at the end; false if it does not follow. */
	public abstract boolean putLstPage(PageDataObject pdo);

	public abstract boolean removeLstPage(PageDataObject pdo);

	/** Records a page added at the front; false if none comes before. */
	public abstract boolean putFstPage(PageDataObject pdo);

	public abstract boolean removeFstPage(PageDataObject pdo);

	public abstract void clearState();

	/** parameters of the page before the first held, or null */
	public abstract Parameter getPrePageParam();

	/** parameters of the page after the last held, or null */
	public abstract Parameter getNxtPageParam();

	public abstract Parameter getFstPageParam();

	public abstract Parameter getLstPageParam();

	/** parameters of the list's first page */
	protected abstract Parameter getOriginPageParam();
}
