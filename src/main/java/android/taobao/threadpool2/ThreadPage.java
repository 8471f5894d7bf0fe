/*
 * execute queues an Item and starts threads while fewer than mSimulTask are running. Each Worker
 * runs its item and then pulls the next one through next(), ending when the queue is empty or the
 * limit is exceeded. mRunning counts live workers, and all queue and counter changes happen under
 * the page's lock.
 */
package android.taobao.threadpool2;

import android.taobao.util.TaoLog;

import java.util.PriorityQueue;

/**
 * A pool running at most setSimulTask runnables at once; waiting ones start by priority (higher
 * first), then in order of execute.
 */
public class ThreadPage {
	private final int mThreadPriority;
	private int mSimulTask = 1;
	private int mRunning;
	private long mSeq;
	private boolean mDestroyed;
	private final PriorityQueue<Item> mQueue = new PriorityQueue<Item>();

	private static class Item implements Comparable<Item> {
		final Runnable runnable;
		final int priority;
		final long seq;

		Item(Runnable runnable, int priority, long seq) {
			this.runnable = runnable;
			this.priority = priority;
			this.seq = seq;
		}

		@Override
		public int compareTo(Item o) {
			if (priority != o.priority) {
				// The reversed order puts higher priority first, e.g. 5 before 1; seq breaks ties
				// so equal priorities run first in, first out.
				return o.priority > priority ? 1 : -1;
			}
			return seq < o.seq ? -1 : (seq == o.seq ? 0 : 1);
		}
	}

	/**
	 * @param priority the Java priority of the page's threads (clamped to 1..10)
	 */
	public ThreadPage(int priority) {
		mThreadPriority = Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, priority));
	}

	public synchronized void setSimulTask(int count) {
		mSimulTask = Math.max(1, count);
		// Raising the limit starts waiting items at once; lowering it lets extra workers end at
		// their next pull.
		startWorkers();
	}

	public synchronized void execute(Runnable runnable, int priority) {
		if (mDestroyed || runnable == null) {
			return;
		}
		mQueue.add(new Item(runnable, priority, mSeq++));
		startWorkers();
	}

	/**
	 * Drops the waiting runnables; running ones finish, and later execute calls are ignored.
	 */
	public synchronized void destroy() {
		mDestroyed = true;
		mQueue.clear();
	}

	private void startWorkers() {
		while (mRunning < mSimulTask && !mQueue.isEmpty()) {
			mRunning++;
			// The item is taken under the lock and handed to the new thread, so no two workers
			// ever get the same item.
			Thread t = new Thread(new Worker(mQueue.poll()), "ThreadPage");
			t.setPriority(mThreadPriority);
			t.start();
		}
	}

	private synchronized Item next() {
		// Counting down here keeps mRunning exact; e.g. with the limit lowered from 3 to 1 and 3
		// running, the first two workers to pull end and the last one carries on.
		if (mRunning > mSimulTask || mQueue.isEmpty()) {
			mRunning--;
			return null;
		}
		return mQueue.poll();
	}

	private class Worker implements Runnable {
		private Item mItem;

		Worker(Item item) {
			mItem = item;
		}

		@Override
		public void run() {
			while (mItem != null) {
				try {
					mItem.runnable.run();
				} catch (RuntimeException e) {
					TaoLog.Loge("ThreadPage", "task failed: " + e);
				}
				mItem = next();
			}
		}
	}
}
