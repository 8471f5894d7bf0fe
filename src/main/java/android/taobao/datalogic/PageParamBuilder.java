/*
 * Tracks the window of loaded list pages, from fstPageNo to lstPageNo, and builds the request
 * parameters for the previous, next, first, last and origin pages. The put and remove methods move
 * one edge of the window and then call setTotalPage. setTotalPage recomputes totalPage from
 * totalNum and pageSize and updates the inherited isFinished and isBeginning flags. clearState has
 * to run before the first page is added so that the window starts just below the list's first
 * page. Every parameter getter writes the page number and page size into the same inherited param
 * object and returns it.
 */
package android.taobao.datalogic;

import android.taobao.common.dataobject.PageDataObject;
import android.taobao.util.Parameter;
import android.taobao.util.TaoLog;

public class PageParamBuilder extends ParameterBuilder {

	protected int totalPage = 0; // 通过总数totalNum，和每页显示条数 pageSize 计算得出的 总页数

	private int lstPageNo = 0, fstPageNo = 0;
	private boolean pageStartFromZero = false;

	public void setPageStartFromZero(boolean pageStartFromZero) {
		this.pageStartFromZero = pageStartFromZero;
	}

	/** number of the list's first page: 0 or 1 */
	private int firstPageNo() {
		return pageStartFromZero ? 0 : 1;
	}

	private void setTotalPage(int n) {
		TaoLog.Logd("PageParamBuilder", "totalNum:" + n + " fstPageNo:" + fstPageNo
				+ " lstPageNo:" + lstPageNo);
		// Ceiling division: for n=45 and pageSize=20, 45/20 is 2 with remainder 5, giving 3 pages.
		// With pageSize 0, totalPage keeps its previous value.
		if (pageSize != 0) {
			if (n % pageSize == 0) {
				totalPage = n / pageSize;
			} else {
				totalPage = n / pageSize + 1;
			}
		}

		// The list counts as finished when the last loaded page reaches totalPage (totalPage - 1
		// when pages count from zero), or when totalPage is 0.
		if (totalPage != 0 && totalPage > (pageStartFromZero ? lstPageNo + 1 : lstPageNo)) {
			isFinished = false;
		} else {
			isFinished = true;
		}

		// The window counts as at the beginning when its first page is at or below the list's
		// first page.
		if (fstPageNo <= firstPageNo()) {
			isBeginning = true;
		} else {
			isBeginning = false;
		}

		totalNum = n;
	}

	@Override
	public boolean putLstPage(PageDataObject pdo) {
		// Once more than one page is loaded, a page that reports a total of zero is rejected and
		// the window stays unchanged.
		if ((pdo.totalnum == 0) && (lstPageNo > 1)) {
			return false;
		}

		if (isFinished) {
			return false;
		}

		lstPageNo++;

		// The first page that is added also starts the window at the list's first page.
		if (fstPageNo < firstPageNo()) {
			fstPageNo = firstPageNo();
		}
		setTotalPage(pdo.totalnum);

		return true;
	}

	@Override
	public boolean removeLstPage(PageDataObject pdo) {
		if ((pdo.totalnum == 0) && (lstPageNo > 1)) {
			return false;
		}

		// A page is removed only while the window spans at least two pages, so the window never
		// becomes empty.
		if (lstPageNo < (fstPageNo + 1)) {
			return false;
		}

		lstPageNo--;

		TaoLog.Logd("PageParamBuilder", "lstPageNo:" + lstPageNo);

		setTotalPage(totalNum);

		return true;
	}

	@Override
	public boolean putFstPage(PageDataObject pdo) {

		if ((pdo.totalnum == 0) && (lstPageNo > 1)) {
			return false;
		}

		// The window cannot extend before the list's first page.
		if (fstPageNo <= firstPageNo()) {
			return false;
		}

		fstPageNo--;

		TaoLog.Logd("PageParamBuilder", "fstPageNo:" + fstPageNo);

		setTotalPage(totalNum);

		return true;
	}

	@Override
	public boolean removeFstPage(PageDataObject pdo) {

		if ((pdo.totalnum == 0) && (lstPageNo > 1)) {
			return false;
		}

		if (lstPageNo < (fstPageNo + 1)) {
			return false;
		}

		fstPageNo++;

		setTotalPage(totalNum);

		return true;
	}

	@Override
	public void clearState() {
		totalNum = 0;
		totalPage = 0;
		// Both edges start one below the first page, at -1 for zero-based lists and 0 otherwise.
		// The first putLstPage then raises lstPageNo to the first page and lifts fstPageNo to
		// match.
		lstPageNo = pageStartFromZero ? -1 : 0;
		fstPageNo = firstPageNo() - 1;

		isFinished = false;
		isBeginning = true;
	}

	@Override
	public Parameter getPrePageParam() {
		if (fstPageNo <= firstPageNo()) {
			return null;
		}

		if (param != null) {
			// The previous page is the one just before the window's current first page.
			param.putParam(mPageKey, Integer.toString(fstPageNo - 1));
			param.putParam(mPageSizeKey, Integer.toString(pageSize));
		}

		return param;
	}

	@Override
	public Parameter getNxtPageParam() {

		if (isFinished) {
			return null;
		}

		if (param != null) {
			param.putParam(mPageKey, Integer.toString(lstPageNo + 1));
			param.putParam(mPageSizeKey, Integer.toString(pageSize));
		}

		return param;
	}

	@Override
	public Parameter getFstPageParam() {

		// This returns null until a page has been added after clearState, because fstPageNo starts
		// below the first page.
		if (fstPageNo < firstPageNo()) {
			return null;
		}

		if (param != null) {
			param.putParam(mPageKey, Integer.toString(fstPageNo));
			param.putParam(mPageSizeKey, Integer.toString(pageSize));
		}

		return param;
	}

	@Override
	public Parameter getLstPageParam() {
		if (lstPageNo < firstPageNo()) {
			return null;
		}

		if (param != null) {
			param.putParam(mPageKey, Integer.toString(lstPageNo));
			param.putParam(mPageSizeKey, Integer.toString(pageSize));
		}

		return param;
	}

	@Override
	protected Parameter getOriginPageParam() {
		if (param != null) {
			// The origin request always asks for the list's first page, whatever the window holds.
			param.putParam(mPageKey, Integer.toString(firstPageNo()));
			param.putParam(mPageSizeKey, Integer.toString(pageSize));
		}

		return param;
	}
}
