/*
 * Checks when automatic sync runs. A connectivity broadcast sets or cancels an hourly alarm that
 * starts AutoSyncTaskService, and the service picks tasks by schedule, last result and the network
 * in use. Tasks are written straight to the database with chosen results and finish times. The
 * service is then created and awaited until it stops itself, and the rows are read back to see
 * which tasks it attempted.
 */
package com.norletor.softsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;

/** The hourly alarm and the service that runs the tasks due by schedule and network. */
@RunWith(RobolectricTestRunner.class)
public class AutoSyncScheduleTest extends SyncTestBase {
	private static final long HOUR = 3600000L;
	private static final long DAY = 24 * HOUR;

	/** A task to a closed port; its last run ended with the given result that long ago. */
	private int task(String name, int schedule, int wifi, int mobile, long ago, int result) {
		// Port 1 on the loopback, so a run of this task cannot connect.
		int id = addTask(name, 0, "127.0.0.1", 1, "", "", storage + "/DCIM@!@", schedule, wifi, mobile);
		// An ago of 0 leaves the result and time that addTask wrote.
		if (ago > 0) {
			TaskDatabase db = new TaskDatabase(app).open();
			db.updateResult(id, result, System.currentTimeMillis() - ago, "");
			db.close();
		}
		return id;
	}

	private boolean ran(int id) {
		// Result 2 with progress 6 is what these tests take as an attempted run against the closed
		// port.
		return task(id).getResult() == 2 && task(id).getProgress() == 6;
	}

	private AutoSyncTaskService runService() throws Exception {
		// Only create is called, so the work runs without startCommand; waitFor returns once the
		// service has stopped itself.
		final AutoSyncTaskService service = Robolectric.buildService(AutoSyncTaskService.class).create().get();
		waitFor(() -> shadowOf(service).isStoppedBySelf());
		return service;
	}

	@Test
	public void connectivityChangeSetsOrCancelsTheHourlyAlarm() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Without the no-connectivity extra, the broadcast schedules a repeating one-hour alarm
		// whose PendingIntent starts the service.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(HOUR, alarm.interval);
		assertEquals(AutoSyncTaskService.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		// A task whose last result, an hour ago, is 4.
		int running = task("r", 0, 1, 0, HOUR, 4);
		// With EXTRA_NO_CONNECTIVITY true, the alarm is cancelled and the result-4 task becomes
		// result 2 with progress 11.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertEquals(2, task(running).getResult());
		assertEquals(11, task(running).getProgress());
	}

	@Test
	public void serviceRunsTheDueTasksAndStops() throws Exception {
		startPc(null, null);
		write(new File(storage, "DCIM/a.txt"), "hello");
		// The only task aimed at the live server; its file ends up under the device-name folder in
		// storage.
		int due = addTask("pc", 0, "127.0.0.1", port, "", "", storage + "/DCIM@!@", 0, 1, 0);
		// Each In/Out pair brackets a period by an hour: schedule 0 by DAY, 2 by 7 DAY, 4 by 30
		// DAY; only the Out task is past its period and runs.
		int dayIn = task("dayIn", 0, 1, 0, DAY - HOUR, 1);
		int dayOut = task("dayOut", 0, 1, 0, DAY + HOUR, 1);
		int weekIn = task("weekIn", 2, 1, 0, 7 * DAY - HOUR, 1);
		int weekOut = task("weekOut", 2, 1, 0, 7 * DAY + HOUR, 1);
		int monthIn = task("monthIn", 4, 1, 0, 30 * DAY - HOUR, 1);
		int monthOut = task("monthOut", 4, 1, 0, 30 * DAY + HOUR, 1);
		// Its last run failed an hour ago, and it runs again although a day has not passed.
		int failedBefore = task("failed", 0, 1, 0, HOUR, 2);
		// With ago 0 these keep their initial result; schedule 5 and the all-zero network flags
		// keep them from running.
		int manual = task("manual", 5, 1, 0, 0, 0);
		int noNetwork = task("none", 0, 0, 0, 0, 0);
		int mobileOnly = task("mobile", 0, 0, 1, 0, 0);

		runService();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(2));
		assertEquals(1, task(due).getResult());
		assertEquals("hello", read(new File(storage, deviceName() + "/DCIM/a.txt")));
		for (int id : new int[] { dayOut, weekOut, monthOut, failedBefore }) {
			assertTrue(task(id).getTaskName(), ran(id));
		}
		for (int id : new int[] { dayIn, weekIn, monthIn }) {
			assertEquals(task(id).getTaskName(), 1, task(id).getResult());
		}
		assertEquals(0, task(manual).getResult());
		assertEquals(0, task(noNetwork).getResult());
		// started on Wi-Fi, the worker refuses a mobile-only task
		assertEquals(10, task(mobileOnly).getProgress());

		// on mobile data only the tasks allowed on mobile run
		network(ConnectivityManager.TYPE_MOBILE);
		int wifiOnly = task("wifi", 0, 1, 0, 0, 0);
		runService();
		assertEquals(0, task(wifiOnly).getResult());
		assertTrue(ran(mobileOnly));
	}
}
