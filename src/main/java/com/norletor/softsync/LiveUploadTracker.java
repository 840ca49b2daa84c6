/*
 * Reports Live SDK upload events to a SyncThread in the same way as the other upload listener.
 * Progress is posted to the thread's handler as message 100. A failure, or an error in the
 * completed result, is logged with the upload failure text. Failure and completion both clear the
 * waiting flag.
 */
package com.norletor.softsync;

import android.os.Bundle;
import android.os.Message;

import com.norletor.softdatacable.R;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;
import com.microsoft.live.LiveUploadOperationListener;

import org.json.JSONObject;

class LiveUploadTracker implements LiveUploadOperationListener {

	final SyncThread task;

	LiveUploadTracker(SyncThread task) {
		this.task = task;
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
			// Elapsed time counts from the thread's lastUploadTime and travels with the byte
			// counts.
			long elapsedMillis = now - task.lastUploadTime;
			Bundle bu = new Bundle();
			// For example, 4096 total with 1024 remaining reports 3072 sent.
			bu.putLong("sent", totalBytes - bytesRemaining);
			bu.putLong("total", totalBytes);
			bu.putLong("elapsed", elapsedMillis);
			bu.putString("title", task.currentFile);
			msg.obj = bu;
			task.handler.sendMessage(msg);
		}
	}

	@Override
	public void onUploadCompleted(LiveOperation operation) {
		JSONObject result = operation.getResult();
		// A completed operation can still carry an error object; only then is a failure logged.
		if (result.has("error")) {
			JSONObject error = result.optJSONObject("error");
			String message = error.optString("message");
			task.logMessage(task.context.getResources().getString(R.string.msUploadFailure,
					message), 0);
		}
		task.setWaiting(false);
	}

}
