/*
 * Shows the status of one sync task in one of two modes, chosen by the "syncStatus_viewType"
 * intent extra. Mode 0 reads the task's stored log rows from TaskDatabase into a scrolling text
 * view and shows the last row's note. Mode 1 starts a SyncThread in onResume and adds a Stop menu
 * item that aborts it. updateProgress redraws the progress row from byte counts and elapsed time.
 * Log broadcasts for this task reach logReceiver, which is registered in onResume and unregistered
 * in onPause.
 */
package com.norletor.softsync;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Layout;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.common.util.DeviceUtils;
import com.norletor.ftpservice.Defaults;
import com.norletor.filemanager.filedialog.util.FileUtils;
import com.norletor.softdatacable.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Shows one sync task's status. View type 0 lists the stored log rows for the task, and view type
 * 1 runs the task live through SyncThread with a Stop menu item.
 */
public class AutoSyncStatusView extends SherlockActivity
{
	/**
	 * Taken from the intent in onCreate; it selects the log rows, the receiver's action suffix and
	 * the task given to SyncThread.
	 */
	int taskId = 0;
	private int viewType = 0;
	int counter = 0;
	private TextView logView;
	TextView errorView;
	/**
	 * Set true in onDestroy and when Stop is chosen; it is read and written only through the
	 * synchronized accessors.
	 */
	private boolean stopped = false;
	private SyncThread syncThread = null;
	private TaskDatabase database = null;
	private ProgressBar progressBar;
	private TextView percentText;
	private TextView speedText;
	
	Handler handler = new SyncProgressHandler(this);
	Runnable refreshTask = new ProgressTicker(this);
	private BroadcastReceiver logReceiver = new SyncLogReceiver(this);
	
	/**
	 * Does nothing while logView is still null, since onCreate assigns it only after the mode-1
	 * refreshTask.run call.
	 */
	void appendLog(String log)
	{
		if(this.logView != null)
		{
			this.logView.append(log + "\n");
			final Layout layout = this.logView.getLayout();
			if(layout != null)
			{
				// keep the last line in view
				int scrollDelta = layout.getLineBottom(this.logView.getLineCount() - 1) - this.logView.getScrollY() - this.logView.getHeight();
				if (scrollDelta > 0)
					this.logView.scrollBy(0, scrollDelta);
			}
		}
	}
	
	synchronized void setStopped(boolean value)
	{
		this.stopped = value;
	}
	
	final synchronized boolean isStopped()
	{
		return this.stopped;
	}
	
	protected void updateProgress(long transferredSize, long totalSize, long elapsedTime, String fileName)
	{
		LinearLayout progressLayout = (LinearLayout) this.findViewById(R.id.syncStatusProgressLayout);
		if(progressLayout.getVisibility() != View.VISIBLE)
			progressLayout.setVisibility(View.VISIBLE);
		
		TextView title = (TextView) this.findViewById(R.id.syncStatusTitle);
		title.setText(this.getResources().getString(R.string.syncingFileTxt) + " " + fileName);
		progressBar.setMax(100);
		// Stays 100 when totalSize is zero or negative, so an empty file shows as complete.
		int percent = 100;
		if(totalSize > 0)
			percent = (int)((100L * transferredSize /totalSize)*1.0);

		progressBar.setProgress(percent);
		percentText.setText(percent + "%");
		
		// Long division truncates to whole seconds, so under 1000 ms t is 0 and the speed text
		// keeps its old value; 5000 bytes over 2500 ms gives t = 2 and 2500 bytes/s.
		float t = elapsedTime /1000;
		float s = 0;
		if(t > 0)
		{
			s = transferredSize / t;
			speedText.setText(FileUtils.formatSize((long)s) + "/s");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// The theme is set and the progress feature requested before super.onCreate and
		// setContentView.
		int themeId = DeviceUtils.getThemeResource(this.getSharedPreferences(Defaults.getSettingsName(), Defaults.getSettingsMode())
				.getString("prefs_theme_list", ""));
		this.setTheme(themeId);
		
		this.requestWindowFeature((long) Window.FEATURE_PROGRESS);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(this.getResources().getString(R.string.autoSyncStatusTitle));
		
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.autosyncstatus);	
		
		this.viewType = this.getIntent().getIntExtra("syncStatus_viewType", 0);
		this.taskId = this.getIntent().getIntExtra("syncStatus_taskId", 0);
		if(this.viewType == 1)
			this.refreshTask.run();
		
		this.logView = (TextView) findViewById(R.id.syncStatusLogTxt);
		this.errorView = (TextView) this.findViewById(R.id.syncStatusLogError);
		this.progressBar = (ProgressBar) this.findViewById(R.id.syncStatus_progress_bar);
		this.percentText = (TextView) this.findViewById(R.id.syncStatus_progress_percentTxt);
		this.speedText = (TextView) this.findViewById(R.id.syncStatus_progress_speedTxt);
		this.logView.setMovementMethod(new ScrollingMovementMethod());
		TextView taskNameTxt = (TextView) this.findViewById(R.id.syncStatusTipsTxt);
		String timeStr = "";
		if(this.viewType == 0)
		{
			this.database = new TaskDatabase(this);
			this.database.open();
			Cursor cursor = this.database.getLogs(taskId);
			if(cursor != null)
			{
				int logCol = cursor.getColumnIndex("_RESULT");
				int timeCol = cursor.getColumnIndex("_TIMESTAMP");
				int count = 0;
				String note = "";
				// The date comes from the first row only, since count stops the formatting after
				// one pass, while note is overwritten on each row and ends with the last row's
				// value.
				do
				{
					this.appendLog(cursor.getString(logCol));
					if(count == 0)
					{
						SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
						Calendar cal = Calendar.getInstance();
						cal.setTimeInMillis(cursor.getLong(timeCol));
						timeStr = "(" + formatter.format(cal.getTime()) + ")";

						count++;
					}
					note = cursor.getString(cursor.getColumnIndex("_NOTE"));
				}
				while(cursor.moveToNext());
				cursor.close();
				this.errorView.setVisibility(View.VISIBLE);
				this.errorView.setText(note);
			}
		}
		else
		{
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			Calendar cal = Calendar.getInstance();
			timeStr = "(" + formatter.format(cal.getTime()) + ")";
		}
		// The title line is the task name extra followed by the date in parentheses: the first log
		// row's date in mode 0, today's date in mode 1.
		taskNameTxt.setText(this.getIntent().getStringExtra("syncStatus_taskName") + " " + timeStr);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);
		if(this.viewType == 1)
		{
			// Item id 1 is the value matched by case 1 in onOptionsItemSelected.
			MenuItem stopMenu = menu.add(0, 1,  1, this.getResources().getString(R.string.stopTxt));
			stopMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		}
		return true;
	}

	@Override
	protected void onDestroy() 
	{
		this.setStopped(true);
		super.onDestroy();
		if(this.database != null)
		{
			this.database.close();
			this.database = null;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch(item.getItemId())
		{
			case android.R.id.home:
			{
				finish();
				return true;
			}
			case 1:
			// Stop only acts on a running, not yet aborted thread, so repeated taps show the toast
			// once.
			if(this.syncThread != null && !this.syncThread.isAborted())
			{
				this.syncThread.setAborted(true);
				this.setStopped(true);
				Toast.makeText(this, R.string.abortSyncTask, Toast.LENGTH_SHORT).show();
			}
			break;
			default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onPause() 
	{
		this.unregisterReceiver(this.logReceiver);
		super.onPause();
	}

	@Override
	protected void onResume() 
	{
		// The action ends with the task id, e.g. task 7 listens on
		// "com.norletor.softdatacable.syncTaskLog_7", so broadcasts for other tasks are ignored.
		String syncTaskLogAction = "com.norletor.softdatacable.syncTaskLog_" + this.taskId;
		IntentFilter filter = new IntentFilter();
		filter.addAction(syncTaskLogAction);
		this.registerReceiver(this.logReceiver, filter);
		// The null check keeps a resume after a pause from starting a second thread for the same
		// task.
		if(this.viewType == 1 && this.syncThread == null)
		{
			this.syncThread = new SyncThread(this, handler, this.taskId, true);
			this.syncThread.start();
		}
		super.onResume();
	}
	
	

}
