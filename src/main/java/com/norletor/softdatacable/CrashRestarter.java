package com.norletor.softdatacable;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Uncaught-exception handler that schedules the launcher's restart about 2 s later, then lets the
 * handler that was installed before it deal with the exception (on a device it ends the process).
 */
class CrashRestarter implements Thread.UncaughtExceptionHandler {
	final Context context;
	private final PendingIntent restartIntent;
	private final Thread.UncaughtExceptionHandler defaultHandler;

	CrashRestarter(Context context, PendingIntent intent) {
		this.context = context;
		this.restartIntent = intent;
		this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, restartIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		} else {
			ex.printStackTrace();
		}
	}
}
