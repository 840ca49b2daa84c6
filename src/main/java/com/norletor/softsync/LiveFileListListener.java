/*
 * Collects a folder listing for a SyncThread from a Live SDK operation. Each entry of the result's
 * data array is parsed into a RemoteEntry and appended to the caller's list. An error object, or a
 * failed operation, sets code 2005 and a message instead. The waiting flag is cleared on each
 * outcome.
 */
package com.norletor.softsync;

import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;
import com.microsoft.live.LiveOperationListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class LiveFileListListener implements LiveOperationListener {

	/**
	 * The caller owns this list and reads it after waiting ends; entries are appended, not
	 * replaced.
	 */
	private final ArrayList files;
	final SyncThread task;

	LiveFileListListener(SyncThread task, ArrayList files) {
		this.task = task;
		this.files = files;
	}

	@Override
	public void onComplete(LiveOperation operation) {
		JSONObject result = operation.getResult();
		if (result.has("error")) {
			JSONObject error = result.optJSONObject("error");
			String message = error.optString("message");
			String errorCode = error.optString("code");
			task.errorCode = 2005;
			// Stored as the service's error code, a colon and the message text.
			task.errorMessage = errorCode+": "+message;
			task.setWaiting(false);
			task.logMessage(task.errorMessage, task.errorCode);
		} else {
			JSONArray data = result.optJSONArray("data");
			for (int i=0; i < data.length(); i++) {
				RemoteEntry re = RemoteEntry.parse(data.optJSONObject(i));
				files.add(re);
			}
		}
		task.setWaiting(false);
	}

	@Override
	public void onError(LiveOperationException exception,
			LiveOperation operation) {
		task.errorCode = 2005;
		task.errorMessage = exception.getMessage();
		task.setWaiting(false);
		task.logMessage(task.errorMessage, task.errorCode);
	}

}
