/*
 * The flag is volatile so that a value set through setCancel is seen by whichever thread runs
 * call.
 */
package android.taobao.apirequest;

/**
 * A task run by AsyncMtopTaskMgr on push or timeout; cancel is set before a cancelled run.
 */
public abstract class CancelableTask {
	protected volatile boolean cancel;

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	public abstract boolean call();
}
