package com.norletor.filemanager.filedialog;

import com.norletor.ftpservice.SessionThread;

/**
 * Writes one line to the host on the command connection, off the UI thread.
 */
class PeerNoticeTask implements Runnable {
	private final SessionThread session;
	private final String line;

	PeerNoticeTask(SessionThread session, String line) {
		super();
		this.session = session;
		this.line = line;
	}

	@Override
	public void run() {
		session.writeString(line);
	}
}
