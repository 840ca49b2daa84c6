/*
 * Handles connectivity and Wi-Fi state broadcasts by scheduling or cancelling a repeating alarm
 * that starts AutoSyncTaskService. When the broadcast reports no connectivity, it also marks
 * running tasks through TaskDatabase.resetRunningTasks.
 */
package com.norletor.softsync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

public class AutoSyncNwkBcReceiver extends BroadcastReceiver {

	private PendingIntent pendingIntent;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (!action.equals(ConnectivityManager.CONNECTIVITY_ACTION)
				&& !action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
			return;
		}
		// The same request code and intent are used on every call, so cancel matches the alarm set
		// earlier.
		pendingIntent = PendingIntent.getService(context, 0, new Intent(
				context, AutoSyncTaskService.class), 0);
		boolean noConnection = intent.getBooleanExtra(
				ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
		if (noConnection) {
			((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
					.cancel(pendingIntent);
			// Database errors are swallowed so the receiver always returns normally.
			try {
				TaskDatabase taskDatabase = new TaskDatabase(context);
				taskDatabase.open();
				taskDatabase.resetRunningTasks(11,
						System.currentTimeMillis());
				taskDatabase.close();
			} catch (Exception e) {
			}
		} else {
			// setup auto sync task
			long interval = 60 * 60 * 1000; // ms
			// The first run is now, then every 3,600,000 ms (one hour).
			long current = SystemClock.elapsedRealtime();
			((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
					.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, current,
							interval, pendingIntent);
		}
	}

}
