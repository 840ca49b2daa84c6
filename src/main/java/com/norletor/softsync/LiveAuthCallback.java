/*
 * Receives the Live SDK login result for a SyncThread. A connected status stores a new client
 * built from the session and marks the thread ready. Any other status, or an auth error, marks it
 * not ready and sets an error code and a log line. Each outcome clears the waiting flag so the
 * thread can continue.
 */
package com.norletor.softsync;

import com.norletor.softdatacable.R;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveStatus;

class LiveAuthCallback implements LiveAuthListener {

	final SyncThread task;

	LiveAuthCallback(SyncThread task) {
		this.task = task;
	}

	@Override
	public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
		if (status == LiveStatus.CONNECTED) {
			task.liveClient = new LiveConnectClient(session);
			task.ready = true;
		} else {
			task.ready = false;
			// Code 2002 marks a login that finished with a status other than connected.
			task.errorCode = 2002;
			task.logMessage(task.context.getResources().getString(R.string.msLoginTxt)+"\n(status: "+status+")", task.errorCode);
		}
		task.setWaiting(false);
	}

	@Override
	public void onAuthError(LiveAuthException exception, Object userState) {
		task.ready = false;
		task.errorCode = 2001;
		// Only the error path records the code in the task database.
		task.taskDb.updateProgress(task.taskId, task.errorCode);
		task.logMessage(task.context.getResources().getString(R.string.loginFailure)
				+"\n("+exception.getMessage()+")", task.errorCode);
		task.setWaiting(false);
	}

}
