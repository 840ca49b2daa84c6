/*
 * Tracks running sync tasks for AutoSyncTaskService and stops the service once a log broadcast
 * leaves none started.
 */
package com.norletor.softsync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class SyncTaskLogReceiver extends BroadcastReceiver {

	final AutoSyncTaskService service;

	SyncTaskLogReceiver(AutoSyncTaskService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("com.norletor.softdatacable.syncTaskLog")) {
			// A missing id yields -1, which removes nothing but still lets an empty collection
			// stop the service.
			int id = intent.getIntExtra("syncTaskLogDetail", -1);
			if (id != -1) {
				service.startedTaskIds.remove(Integer.valueOf(id));
			}
			if (service.startedTaskIds.size() <= 0) {
				service.stopSelf(); // Stop the service once no started tasks remain.
			}
		}
	}

}
