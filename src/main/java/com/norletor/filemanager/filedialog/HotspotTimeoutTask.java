package com.norletor.filemanager.filedialog;

import java.util.TimerTask;

/**
 * The hotspot-start timeout: sends message 11 to messageHandler from the timer thread.
 */
class HotspotTimeoutTask extends TimerTask {
	final FileManager fileManager;

	HotspotTimeoutTask(FileManager manager) {
		super();
		fileManager = manager;
	}

	@Override
	public void run() {
		fileManager.messageHandler.sendEmptyMessage(11);
	}
}
