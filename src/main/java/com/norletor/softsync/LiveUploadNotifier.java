/*
 * Bridges Live SDK upload callbacks to a SyncThread. Progress becomes message 100 on the thread's
 * handler. An error payload in the completed result, or a failure, logs the upload failure text.
 * Completion and failure both clear the waiting flag, so the thread can go on.
 */
package com.norletor.softsync;

import android.os.Bundle;
import android.os.Message;

import com.norletor.softdatacable.R;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;
import com.microsoft.live.LiveUploadOperationListener;

import org.json.JSONObject;

/**
 * Handles Live SDK upload callbacks.
 */
class LiveUploadNotifier implements LiveUploadOperationListener {

	final SyncThread task;

	LiveUploadNotifier(SyncThread task) {
		this.task = task;
	}

	@Override
	public void onUploadCompleted(LiveOperation operation) {
		JSONObject result = operation.getResult();
		if (result.has("error")) {
			JSONObject error = result.optJSONObject("error");
			String message = error.optString("message");
			// Upload errors are logged with code 0, unlike the 200x codes used for login and
			// listing.
			task.logMessage(task.context.getResources().getString(R.string.msUploadFailure,
					message), 0);
		}
		task.setWaiting(false);
	}

	@Override
	public void onUploadFailed(LiveOperationException exception,
			LiveOperation operation) {
		task.setWaiting(false);
		task.logMessage(task.context.getResources().getString(R.string.msUploadFailure,
				exception.getMessage()), 0);
	}

	@Override
	public void onUploadProgress(int totalBytes, int bytesRemaining,
			LiveOperation operation) {
		// Report progress only when a handler is attached
		if (task.handler != null) {
			Message msg = Message.obtain();
			msg.what = 100;
			long now = System.currentTimeMillis();
			// Measured from the thread's lastUploadTime, which this listener only reads.
			long elapsedMillis = now - task.lastUploadTime;
			Bundle bu = new Bundle();
			// Sent bytes are derived: a total of 1000 with 250 remaining gives 750.
			bu.putLong("sent", totalBytes - bytesRemaining);
			bu.putLong("total", totalBytes);
			bu.putLong("elapsed", elapsedMillis);
			bu.putString("title", task.currentFile);
			msg.obj = bu;
			task.handler.sendMessage(msg);
		}
	}
}
