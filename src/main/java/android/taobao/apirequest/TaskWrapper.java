/*
 * Equality needs the same runtime class and an equal id, and hashCode follows the id alone, so
 * equal tasks hash alike; a null id equals only another null id of the same class.
 */
package android.taobao.apirequest;

import android.taobao.taskmanager.Task;

/**
 * A TaskManager task around an id; tasks of one class are equal only with equal ids, so several
 * of them can wait in the queue at once.
 */
public abstract class TaskWrapper extends Task {
	protected Object id;

	public TaskWrapper(Object id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || obj.getClass() != getClass())
			return false;
		Object other = ((TaskWrapper) obj).id;
		return id == null ? other == null : id.equals(other);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
}
