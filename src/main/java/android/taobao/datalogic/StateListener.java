/*
 * The selection callback lets a list keep the user's rows in view when pages change above them,
 * e.g. after a 20-row page is added on top it gets type 1 and pos 20.
 */
package android.taobao.datalogic;

/**
 * Events of ListDataLogic; startReceive comes on the caller's thread, the others on the main thread.
 */
public interface StateListener {
	/** a page request started */
	void startReceive();

	/** a page was added to the list */
	void dataReceived();

	/** the last page is held */
	void loadFinish();

	void error(String code, String message);

	/**
	 * Rows changed at the top, so the selection should move by offset. type 0: rows were removed
	 * and pos is the last row's index; type 1: rows were added and pos is their count.
	 */
	void needUpdateSelection(int offset, int type, int pos);
}
