/*
 * When started, syncs every stored task that is due on the current network, each in its own
 * thread. onCreate registers a receiver for the shared sync log action and opens TaskDatabase. It
 * stops the service if there are no tasks or the network type is 0, and otherwise starts a worker
 * thread that runs run(). run() filters the stored tasks through shouldSync, posts an ongoing
 * notification, records each chosen id in startedTaskIds and starts one SyncThread per task, or
 * stops the service when none are due. Any exception in onCreate or run also stops the service.
 */
package com.norletor.softsync;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.common.util.DeviceUtils;
import com.norletor.ftpservice.Util;
import com.norletor.softdatacable.R;
import com.norletor.softdatacable.SoftDataCableMain;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * When started, syncs every stored task that is due on the current network. Each gets its own
 * SyncThread thread, and the service stops when nothing is due.
 */
public class AutoSyncTaskService extends Service 
	implements Runnable
{
	private final IBinder binder = new SyncBinder(this);
	
	/**
	 * While this is non-null, onCreate waits through up to ten one-second sleeps and then returns
	 * without setting anything up.
	 */
	protected Thread workerThread = null;
	private NotificationManager notificationManager;
	/**
	 * Filled by run with the id of each task it starts.
	 */
	List startedTaskIds = new ArrayList();
	/**
	 * Network type read in onCreate: 1 lets tasks with either the Wi-Fi or the mobile flag sync, 2
	 * only tasks with the mobile flag, and any other non-zero value none.
	 */
	private int syncMode;
	private TaskDatabase database = null;
	private BroadcastReceiver logReceiver = new SyncTaskLogReceiver(this);
	
	private void showNotification()
	{
		String notifyText = this.getString(R.string.autoSyncNotifyRunning);
		long when = System.currentTimeMillis();
		Notification n = new Notification(R.drawable.cloud_sync_notification, notifyText, when);

		String title = this.getString(R.string.autoSyncNotifyTitle);
		String text = this.getString(R.string.autoSyncNotifyText);
		Intent notifyIntent = new Intent(this, SoftDataCableMain.class);
		notifyIntent.putExtra("NotificationType", 3);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notifyIntent, 0);
		n.setLatestEventInfo(getApplicationContext(), title, text, contentIntent);
		n.flags |= Notification.FLAG_ONGOING_EVENT;

		// Posted with id 2; onDestroy removes it through cancelAll.
		this.notificationManager.notify(2, n);
	}
	
	
	private boolean shouldSync(SyncTask task)
	{
		boolean shouldSync = false;
		if(this.syncMode == 1)
		{
			if(task.getSyncWifi() == 1 || task.getSyncMobile() == 1)
				shouldSync = true;
		}
		else if(this.syncMode == 2)
		{
			if(task.getSyncMobile() == 1)
				shouldSync = true;
		}
		// Schedules 0 to 4 wait 1, 2, 7, 14 and 30 days after the last sync, but only when the
		// last result was 1 or 4, so any other result is retried at once; e.g. schedule 2 synced
		// three days ago with result 1 is skipped. Schedule 5 and unknown schedules never sync
		// after the first run.
		if(task.getTimestamp() != 0)	// synced before: skip until the interval has passed
		{
			switch(task.getSyncSchedule())
			{
			case 0:
			{
				if(System.currentTimeMillis() < (task.getTimestamp() + 86400000L)
						&& (task.getResult() == 1 || task.getResult() == 4))
					shouldSync = false;
			}
			break;
			case 1:
			{
				if(System.currentTimeMillis() < (task.getTimestamp() + 172800000L)
						&& (task.getResult() == 1 || task.getResult() == 4))
					shouldSync = false;
			}
			break;
			case 2:
			{
				if(System.currentTimeMillis() < (task.getTimestamp() + 604800000L)
						&& (task.getResult() == 1 || task.getResult() == 4))
					shouldSync = false;
			}
			break;
			case 3:
			{
				if(System.currentTimeMillis() < (task.getTimestamp() + 1209600000L)
						&& (task.getResult() == 1 || task.getResult() == 4))
					shouldSync = false;
			}
			break;
			case 4:
			{
				if(System.currentTimeMillis() < (task.getTimestamp() + 2592000000L)
						&& (task.getResult() == 1 || task.getResult() == 4))
					shouldSync = false;
			}
			break;
			case 5:
				shouldSync = false;
				break;
			default:
				shouldSync = false;
				break;
			}
		}
		else
		{
			// A task that has never synced follows only the network rule, except that schedule 5
			// is always skipped.
			if(task.getSyncSchedule() == 5)
				shouldSync = false;
		}
		return shouldSync;
	}
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		return this.binder;
	}

	@Override
	public void onCreate() 
	{
		try
		{
			this.notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
			// Countdown for the wait on an earlier worker thread.
			int i = 10;
			while(this.workerThread != null)
			{
				if(i <= 0) 
					return; 
				i--; 
				Util.sleepIgnoreInterupt(1000L); 
			}
			String syncTaskLogAction = "com.norletor.softdatacable.syncTaskLog";
			IntentFilter filter = new IntentFilter();
			filter.addAction(syncTaskLogAction);
			this.registerReceiver(this.logReceiver, filter);
			this.database = new TaskDatabase(this);
			this.database.open();
			// With no stored tasks the service stops before reading the network type.
			if(this.database.countTasks() <= 0)
			{
				stopSelf();
				return;
			}
			this.syncMode = DeviceUtils.getNetworkType(this);
			if(this.syncMode == 0)
			{
				stopSelf();
				return;
			}
			this.workerThread = new Thread(this);
			this.workerThread.start();
		}
		catch (Exception ex)
		{
			stopSelf();
		}
	}

	@Override
	public void onDestroy() 
	{
		try
		{
			if(this.database != null)
				this.database.close();
			this.database = null;
			this.unregisterReceiver(this.logReceiver);
			this.notificationManager.cancelAll();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	public void run() 
	{
		try
		{
			List taskList = this.database.getTasks();
		    if (taskList != null)
		    {
		    	List validTaskList = new ArrayList();
		    	Iterator iterator = taskList.iterator();
		    	// Collects, in list order, every task that shouldSync accepts.
		    	do
		    	{
		    		if(!iterator.hasNext())
		    			break;
		    		SyncTask task = (SyncTask)iterator.next();
		    		if(this.shouldSync(task))
		    			validTaskList.add(task);
		    	}
		    	while (true);
		    	if(validTaskList.size() > 0)
		    	{
		    		showNotification();
		    		int i = 0;
		    		while(i < validTaskList.size())
		    		{
		    			SyncTask task = (SyncTask)validTaskList.get(i);
		    			this.startedTaskIds.add(Integer.valueOf(task.getId()));
		    			// Threads started here get no handler and pass false for the last
		    			// argument, unlike the status screen, which passes its handler and true.
		    			SyncThread syncThread = new SyncThread(this, null, task.getId(), false);
		    			syncThread.start();
		    			i++;
		    		}
		    		
		    	}
		    	else
		    		stopSelf();
		    }
		    else
		    	stopSelf();
		}
		catch(Exception ex)
		{
			stopSelf();
		}
	}

}
