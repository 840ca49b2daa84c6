/*
 * Animates the status view's progress bar: each tick adds 2 to the view's shared counter and
 * reposts itself after 100 ms, until the view reports stopped.
 */
package com.norletor.softsync;

import android.view.Window;

class ProgressTicker implements Runnable {

	final AutoSyncStatusView statusView;

	ProgressTicker(AutoSyncStatusView statusView) {
		this.statusView = statusView;
	}

	@Override
	public void run() {
		if (statusView.isStopped()) {
			statusView.setSupportProgress(Window.PROGRESS_END);
		} else {
			statusView.counter += 2;
			// Counter values 2 to 100 map to 200 to 10000, the window progress range. The counter
			// then restarts at 0, so one sweep takes about 5 seconds.
			statusView.setSupportProgress(100*statusView.counter);
			if (statusView.counter < 100) {
				statusView.handler.postDelayed(statusView.refreshTask, 100);
			} else {
				statusView.counter = 0;
				statusView.handler.postDelayed(statusView.refreshTask, 100);
			}
		}
	}
}
