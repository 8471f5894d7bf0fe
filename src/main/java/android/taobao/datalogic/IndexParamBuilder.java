/*
 * Tracks the window of loaded items by absolute item index, from fstIndex up to lstIndex, and
 * builds request parameters giving a start index and a page size. The put and remove methods move
 * the window edges by each page's data length, then call setTotalNum to recompute the finished and
 * beginning flags. realPage records the real length of each page loaded at the tail, so the
 * previous-page and last-page requests can step back by that length instead of pageSize. Each get
 * method fills in and returns the same inherited param object.
 */
package android.taobao.datalogic;

import android.taobao.common.dataobject.PageDataObject;
import android.taobao.util.Parameter;
import android.taobao.util.TaoLog;
import android.util.SparseIntArray;

public class IndexParamBuilder extends ParameterBuilder {

    /** listIndex,加载的数据的最大下标 */
    private int lstIndex = 0;
    /** 加载的数据最小下标 */
    private int fstIndex = 0;

    /**
     * Maps the index just past a page loaded at the tail to that page's length; after pages of 20
     * and 15 items, it holds 20→20 and 35→15.
     */
    private SparseIntArray realPage = new SparseIntArray();

    /**
     * 更新总数并重新计算是否已到末尾或开头
     */
    private void setTotalNum(int totalNum) {
        TaoLog.Logd("IndexParamBuilder", "totalNum:" + totalNum + " fstIndex:" + fstIndex + " lstIndex:" + lstIndex);
        this.totalNum = totalNum;
        // The list is finished when there are no items or the tail has reached the total; for
        // example, totalNum 35 with lstIndex 35 is finished.
        if (totalNum == 0 || totalNum <= lstIndex) {
            isFinished = true;
        } else {
            isFinished = false;
        }

        if (fstIndex < 1) {
            isBeginning = true;
        } else {
            isBeginning = false;
        }
        this.totalNum = totalNum;
    }

    /**
     * 记录后一页的页号
     * 
     * @param pageInfo
     * @return 若加载的页面页号连贯则返回true,反之false
     */
    @Override
    public boolean putLstPage(PageDataObject pageInfo) {
        if (null == pageInfo) {
            return false;
        }

        // A zero total after data has loaded, or a list that is already finished, rejects the page
        // without moving the window.
        if ((pageInfo.totalnum == 0 && lstIndex > 0) || isFinished) {
            return false;
        }

        if (pageInfo.data == null) {
            TaoLog.Logw("IndexParamBuilder", "bad total num");
            return false;
        }

        // For example, lstIndex 20 plus a page of 15 items gives 35, which is recorded as 35→15.
        lstIndex += pageInfo.data.length;
        realPage.put(lstIndex, pageInfo.data.length);
        setTotalNum(pageInfo.totalnum);
        return true;
    }

    /**
     * 记录前一页的页号
     * 
     * @param pageInfo
     * @return 若加载的页面页号连贯则返回true,反之false
     */
    @Override
    public boolean putFstPage(PageDataObject pageInfo) {
        // This is allowed only while items before fstIndex remain unloaded, and pageInfo must
        // carry non-null data.
        if ((pageInfo.totalnum == 0 && lstIndex > 0) || fstIndex < 1) {
            return false;
        }
        fstIndex -= pageInfo.data.length;
        TaoLog.Logd("PageParamBuilder", "fstPageNo:" + fstIndex);
        // Passing the stored total back only refreshes the flags.
        setTotalNum(totalNum);
        return true;
    }

    @Override
    public boolean removeFstPage(PageDataObject pageInfo) {
        // The window must hold at least one item before a page can be dropped from either end.
        if ((pageInfo.totalnum == 0 && lstIndex > 0) || lstIndex < fstIndex + 1) {
            return false;
        }
        fstIndex += pageInfo.data.length;
        setTotalNum(totalNum);
        return true;
    }

    @Override
    public boolean removeLstPage(PageDataObject pageInfo) {
        if ((pageInfo.totalnum == 0 && lstIndex > 0) || lstIndex < fstIndex + 1) {
            return false;
        }
        lstIndex -= pageInfo.data.length;
        TaoLog.Logd("PageParamBuilder", "lstPageIndex:" + lstIndex);
        setTotalNum(totalNum);
        return true;
    }

    @Override
    public void clearState() {
        // Resets to an empty window at the start, and clears the recorded lengths so stale ones
        // are not reused.
        realPage.clear();
        totalNum = 0;
        lstIndex = 0;
        fstIndex = 0;
        isFinished = false;
        isBeginning = true;
    }

    @Override
    /**
     * 生成按某种逻辑得到的前一页
     */
    public Parameter getPrePageParam() {
        if (fstIndex <= 0) {
            return null;
        }
        // For example, fstIndex 35 with the entry 35→15 requests a start of 20; with no entry, the
        // start falls back to fstIndex minus pageSize.
        if (realPage.get(fstIndex, -1) != -1) {
            param.putParam(mNextIndexKey, Integer.toString(fstIndex - realPage.get(fstIndex)));
        } else {
            param.putParam(mNextIndexKey, Integer.toString(fstIndex - pageSize));
        }
        param.putParam(mPageSizeKey, Integer.toString(pageSize));
        return param;
    }

    @Override
    /**
     * 生成按某种逻辑得到的后一页
     */
    public Parameter getNxtPageParam() {
        if (isFinished) {
            return null;
        }
        // The next page starts right after the last loaded item.
        param.putParam(mNextIndexKey, Integer.toString(lstIndex));
        param.putParam(mPageSizeKey, Integer.toString(pageSize));
        return param;
    }

    @Override
    /**
     * 生成按某种逻辑得到的第一页
     */
    public Parameter getFstPageParam() {
        if (fstIndex <= 0) {
            return null;
        }
        param.putParam(mNextIndexKey, Integer.toString(fstIndex));
        param.putParam(mPageSizeKey, Integer.toString(pageSize));
        return param;
    }

    @Override
    /**
     * 生成按某种逻辑得到的最后一页
     */
    public Parameter getLstPageParam() {
        if (lstIndex <= 0) {
            return null;
        }
        // SparseIntArray returns 0 for a missing key, so without an entry the start is lstIndex
        // itself; with 35→15, the start is 20.
        param.putParam(mNextIndexKey, Integer.toString(lstIndex - realPage.get(lstIndex)));
        param.putParam(mPageSizeKey, Integer.toString(pageSize));
        return param;
    }

    @Override
    protected Parameter getOriginPageParam() {
        // The origin page always starts at index 0.
        param.putParam(mNextIndexKey, Integer.toString(0));
        param.putParam(mPageSizeKey, Integer.toString(pageSize));
        return param;
    }
}
