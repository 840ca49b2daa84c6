package com.norletor.filemanager.filedialog;

import java.util.TimerTask;

/**
 * Sends message 11 to messageHandler from the timer thread.
 */
class RefreshTimerTask extends TimerTask {
	final FileManager fileManager;

	RefreshTimerTask(FileManager manager) {
		super();
		fileManager = manager;
	}

	@Override
	public void run() {
		fileManager.messageHandler.sendEmptyMessage(11);
	}
}
