/*
 * Updates the status view from sync log broadcasts for its task. Detail text is appended to the
 * log. Error text is shown and stops the view, and a success flag also stops it. Both stopping
 * paths hide the progress layout.
 */
package com.norletor.softsync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.norletor.softdatacable.R;

class SyncLogReceiver extends BroadcastReceiver {

	final AutoSyncStatusView statusView;

	SyncLogReceiver(AutoSyncStatusView statusView) {
		this.statusView = statusView;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The action ends with the task id, so broadcasts for other tasks are ignored.
		if (intent.getAction().equals("com.norletor.softdatacable.syncTaskLog_" + statusView.taskId)) {
			String logDetail = intent.getStringExtra("syncTaskLogDetail");
			if (logDetail != null) {
				statusView.appendLog(logDetail);
			}
			String errorDetail = intent.getStringExtra("syncTaskLogDetailError");
			// An empty error string counts as no error.
			if (!TextUtils.isEmpty(errorDetail)) {
				statusView.errorView.setVisibility(View.VISIBLE);
				statusView.errorView.setText(errorDetail);
				statusView.setStopped(true);
				LinearLayout pl = (LinearLayout) statusView.findViewById(R.id.syncStatusProgressLayout);
				pl.setVisibility(View.GONE);
			}
			boolean completed = intent.getBooleanExtra("syncTaskLogCompletedSuccess", false);
			if (completed) {
				statusView.setStopped(true);
				LinearLayout pl = (LinearLayout) statusView.findViewById(R.id.syncStatusProgressLayout);
				pl.setVisibility(View.GONE);
			}
		}
	}

}
