/*
 * Tests android.taobao.task.TaskManager with Robolectric's alarm manager. Tasks are queued one per
 * class, and an alarm is set for the earliest due one; firing it broadcasts to the manager, which
 * runs the due tasks. The tasks report runs through static latches that the test sets before
 * adding them.
 */
package android.taobao.task;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.taobao.common.SDKConfig;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;

@RunWith(RobolectricTestRunner.class)
public class TaskManagerTest {
	/**
	 * Static, so onTask can reach them from any instance; they are replaced before tasks are
	 * added.
	 */
	static CountDownLatch sOnce;
	static CountDownLatch sRepeat;

	public static class OnceTask extends Task {
		public void onTask() {
			sOnce.countDown();
		}
	}

	public static class RepeatTask extends Task {
		public void onTask() {
			sRepeat.countDown();
		}
	}

	@Test
	public void addRunRescheduleRemove() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SDKConfig.getInstance().setGlobalAppkey("k1");
		TaskManager tm = TaskManager.getInstance(app);
		ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		sOnce = new CountDownLatch(1);
		sRepeat = new CountDownLatch(1);

		// One-hour repeat interval; the alarm set after the run must be at least that far ahead.
		long hour = 60 * 60000L;
		RepeatTask first = new RepeatTask();
		tm.addTask(first, 0, hour);
		// same class: the queued task is reused, no second one
		tm.addTask(new RepeatTask(), 0, hour);
		tm.addTask(new OnceTask(), 0);
		// only due tasks: the alarm is due now; firing it broadcasts to the manager, which runs them
		ShadowAlarmManager.ScheduledAlarm due = am.peekNextScheduledAlarm();
		assertTrue(due.getTriggerAtMs() <= ShadowSystem.currentTimeMillis());
		am.fireAlarm(due);
		// The broadcast from the fired alarm is handled on the main looper.
		ShadowLooper.idleMainLooper();
		assertTrue(sOnce.await(2, TimeUnit.SECONDS));
		assertTrue(sRepeat.await(2, TimeUnit.SECONDS));
		// the one-shot task is dropped, the repeating one rescheduled an hour ahead
		assertTrue(am.peekNextScheduledAlarm().getTriggerAtMs() >= ShadowSystem.currentTimeMillis() + hour);

		// a fresh instance of the class removes the queued task
		tm.removeTask(new RepeatTask());
		// Removing the only queued task leaves no alarm set.
		assertNull(am.peekNextScheduledAlarm());
	}
}
