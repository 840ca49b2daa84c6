package com.norletor.filemanager.filedialog;

import com.norletor.ftpservice.SessionThread;

import java.io.IOException;
import java.net.Socket;

/**
 * Opens the command connection to the chosen host on a worker thread. The SessionThread sends the
 * connect line and reports the host's answers to FileManager; without an answer in 20 s,
 * messageHandler 1 gives up.
 */
class RemoteConnectTask implements Runnable {
	final FileManager fileManager;
	private final int port;
	private final String localName;

	RemoteConnectTask(FileManager manager, int port, String localName) {
		super();
		fileManager = manager;
		this.port = port;
		this.localName = localName;
	}

	@Override
	public void run() {
		try {
			Socket socket = new Socket(fileManager.hostIp, port);
			SessionThread session = new SessionThread(socket, null, SessionThread.Source.LOCAL,
					localName, fileManager.deviceName, fileManager);
			fileManager.remoteConnection = session;
			session.start();
			fileManager.messageHandler.sendEmptyMessageDelayed(1, 20000L);
		} catch (IOException e) {
			e.printStackTrace();
			fileManager.uiHandler.obtainMessage(23, 1, 0).sendToTarget();
		}
	}
}
