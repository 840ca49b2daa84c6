/*
 * Timer task that posts message 16 to uiHandler with its position as arg1, obtaining and sending
 * it while holding fileManager.timerLock.
 */
package com.norletor.filemanager.filedialog;

import android.os.Message;

import java.util.TimerTask;

class SendMessageTask extends TimerTask {
	private int position;
	final FileManager fileManager;

	public SendMessageTask(FileManager manager,
			int position) {
		super();
		fileManager = manager;
		this.position = position;
	}

	@Override
	public void run() {
		synchronized(fileManager.timerLock){
			Message message = fileManager.uiHandler.obtainMessage(16, position, 0);
            fileManager.uiHandler.sendMessage(message);
		}
	}
}
