/*
 * Each start call makes and starts a new thread at the clamped priority, so two calls run the
 * runnable twice.
 */
package android.taobao.threadpool2;

/**
 * Runs one runnable on a thread of its own.
 */
public class SingleTask {
	private final Runnable mRunnable;
	private final int mPriority;

	/**
	 * @param priority the thread's Java priority (clamped to 1..10)
	 */
	public SingleTask(Runnable runnable, int priority) {
		mRunnable = runnable;
		// E.g. 0 becomes 1 and 15 becomes 10.
		mPriority = Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, priority));
	}

	public void start() {
		Thread t = new Thread(mRunnable, "SingleTask");
		t.setPriority(mPriority);
		t.start();
	}
}
