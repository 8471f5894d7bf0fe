/*
 * Tests android.taobao.taskmanager.TaskManager: addTask return codes, runs on alarms by task
 * attribute (AUTO_REMOVED, MUST_NETWORK), stop and resume, and destroy. Each test gets its own
 * manager: freshInstance builds one by reflection and puts it in the holder's sInstance. tearDown
 * does the same, so later tests find a working singleton after destroy has cleared it. Job counts
 * calls and onRemove so the test can read what the manager did, and fireAlarm and waitFor idle the
 * main looper so broadcasts and posted work run.
 */
package android.taobao.taskmanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.taobao.common.SDKConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TaskManagerTest {
	/**
	 * call returns done; the AUTO_REMOVED job has done set to true and is then expected to be
	 * removed once after its run.
	 */
	static class Job extends Task {
		final AtomicInteger calls = new AtomicInteger();
		final AtomicInteger removed = new AtomicInteger();
		volatile boolean done;

		@Override
		public boolean call() {
			calls.incrementAndGet();
			return done;
		}

		@Override
		protected void onRemove() {
			removed.incrementAndGet();
		}
	}

	/**
	 * Separate subclasses make separate tasks, while two plain Jobs count as the same task.
	 */
	static class NetJob extends Job {
	}

	static class AutoJob extends Job {
	}

	static class RepeatJob extends Job {
	}

	private Application app;
	private ShadowAlarmManager alarms;
	private TaskManager tm;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		SDKConfig.getInstance().setGlobalContext(app);
		tm = freshInstance();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	@After
	public void tearDown() throws Exception {
		// other tests go on with a working manager
		freshInstance();
	}

	private static TaskManager freshInstance() throws Exception {
		// the holder's own instance first: each constructor renames the alarm action
		TaskManager.getInstance();
		// The private constructor is called by reflection, and the new manager replaces the
		// holder's field.
		Constructor<TaskManager> c = TaskManager.class.getDeclaredConstructor();
		c.setAccessible(true);
		TaskManager tm = c.newInstance();
		Field f = Class.forName(TaskManager.class.getName() + "$TaskManagerHolder").getDeclaredField("sInstance");
		f.setAccessible(true);
		f.set(null, tm);
		return tm;
	}

	private static void waitFor(BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; !cond.getAsBoolean(); i++) {
			// 300 polls of 10 ms, about 3 s at most.
			assertTrue("timed out", i < 300);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** fires the alarm that the schedule pass set */
	private void fireAlarm() throws InterruptedException {
		// The alarm may not be set yet when this is called, so it is awaited before firing.
		waitFor(() -> alarms.peekNextScheduledAlarm() != null);
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tasksRunOnTheAlarmByTheirAttributes() throws Exception {
		Job once = new Job();
		// 0 means accepted; the first Job is due in an hour.
		assertEquals(0, tm.addTask(once, 3600000));
		// an equal task updates the queued one, which is due now; FLAG_NEW_TASK refuses it
		assertEquals(0, tm.addTask(new Job(), 0));
		assertEquals(TaskManager.TASK_ALREADY_EXIST, tm.addTask(new Job(), 0, 0, 0, TaskManager.FLAG_NEW_TASK));
		assertEquals(TaskManager.TASK_ILLEGAL_ARGUMENT, tm.addTask(null, 0));
		// No AutoJob is queued yet, so removal reports TASK_NOT_EXIST.
		assertEquals(TaskManager.TASK_NOT_EXIST, tm.removeTask(new AutoJob()));
		AutoJob auto = new AutoJob();
		auto.done = true;
		assertEquals(0, tm.addTask(auto, 0, 0, Task.AUTO_REMOVED));
		NetJob net = new NetJob();
		assertEquals(0, tm.addTask(net, 0, 0, Task.MUST_NETWORK));
		fireAlarm();
		waitFor(() -> once.calls.get() == 1 && auto.removed.get() == 1);
		// The net job has not run on the first alarm.
		assertEquals(0, net.calls.get());
		// connectivity news lets the MUST_NETWORK task run on the next alarm
		app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		fireAlarm();
		waitFor(() -> net.calls.get() == 1);
		// once is not run again on the second alarm.
		assertEquals(1, once.calls.get());
		assertEquals(0, tm.removeTask(once));
		waitFor(() -> once.removed.get() == 1);

		RepeatJob repeat = new RepeatJob();
		assertEquals(0, tm.addTask(repeat, 0, 60000));
		tm.stop();
		// The alarm action is broadcast by hand while stopped; after the 200 ms wait the repeat
		// job has still not run.
		app.sendBroadcast(new Intent(alarmAction()));
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(200);
		assertEquals(0, repeat.calls.get());
		tm.resume();
		fireAlarm();
		waitFor(() -> repeat.calls.get() == 1);

		// destroy removes every queued task, calling onRemove on each, and clears the singleton so
		// that getInstance returns null.
		tm.destroy();
		waitFor(() -> repeat.removed.get() == 1 && net.removed.get() == 1);
		assertNull(TaskManager.getInstance());
	}

	/**
	 * Reads the current alarm action by reflection, because each constructor renames it.
	 */
	private static String alarmAction() throws Exception {
		Field f = TaskManager.class.getDeclaredField("ACTION_START_TASK_MSG");
		f.setAccessible(true);
		return (String) f.get(null);
	}
}
