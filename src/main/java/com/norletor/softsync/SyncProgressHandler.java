/*
 * Relays progress messages to the status view. Codes 100 and 200 carry a bundle of bytes sent,
 * total bytes, elapsed milliseconds and file title, which go to updateProgress; other codes are
 * ignored.
 */
package com.norletor.softsync;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

class SyncProgressHandler extends Handler {

	final AutoSyncStatusView statusView;

	SyncProgressHandler(AutoSyncStatusView statusView) {
		this.statusView = statusView;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case 100:
			case 200:
				Bundle bu = (Bundle) msg.obj;
				long bytesSent = bu.getLong("sent");
				long bytesTotal = bu.getLong("total");
				long elapsedMillis = bu.getLong("elapsed");
				String currentFile = bu.getString("title");
				statusView.updateProgress(bytesSent, bytesTotal, elapsedMillis, currentFile);
				break;
			default:
		}
	}

}
