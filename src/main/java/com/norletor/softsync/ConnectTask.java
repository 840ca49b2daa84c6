/*
 * Opens an FTP session for the shared AutoSyncNew state and reports the outcome to its UI handler
 * as one of the codes below. The constructor makes sure a client exists. run then checks the host,
 * closes any live connection and sets UTF-8. It connects to the stored host and port and logs in
 * with the stored name and password, or anonymously.
 */
package com.norletor.softsync;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;

import java.io.IOException;

/**
 * Connects the FTP client and reports the result to the UI handler:
 * 0 connected, 1 failed, 2 FTP error, 3 I/O error, 4 illegal reply.
 */
class ConnectTask implements Runnable {

	final AutoSyncNew sync;

	/**
	 * Creates the client only when none is stored, so later tasks reuse the same client kept on
	 * the shared state.
	 */
	public ConnectTask(AutoSyncNew sync) {
		this.sync = sync;
		if (sync.ftpClient == null) {
			sync.ftpClient = new FTPClient();
		}
	}

	@Override
	public void run() {
		if (sync.ftpClient == null) {
			sync.uiHandler.sendEmptyMessage(1);
			return;
		}
		// A null or empty host fails with code 1 before any network use.
		if (sync.remoteHost == null || (sync.remoteHost != null && sync.remoteHost.length() <= 0)) {
			sync.uiHandler.sendEmptyMessage(1);
			return ;
		}
		if (sync.ftpClient.isConnected()) {
			// Close any existing connection before connecting again.
			try {
				// Errors while closing are only printed, so a new connect is still attempted.
				sync.ftpClient.disconnect(true);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (FTPIllegalReplyException e) {
				e.printStackTrace();
			} catch (FTPException e) {
				e.printStackTrace();
			}
		}
		try {
			sync.ftpClient.setCharset("UTF-8");
			sync.ftpClient.connect(sync.remoteHost, sync.remotePort);
			// A null or empty login name falls back to anonymous login.
			if (sync.loginName != null && sync.loginName.length() > 0) {
				sync.ftpClient.login(sync.loginName, sync.loginPwd);
			} else {
				sync.ftpClient.login("anonymous", "guest@mail.example");
			}
		} catch (IllegalStateException e) {
			sync.uiHandler.sendEmptyMessage(1);
			e.printStackTrace();
			return;
		} catch (IOException e) {
			sync.uiHandler.sendEmptyMessage(3);
			e.printStackTrace();
			return;
		} catch (FTPIllegalReplyException e) {
			sync.uiHandler.sendEmptyMessage(4);
			e.printStackTrace();
			return;
		} catch (FTPException e) {
			sync.uiHandler.sendEmptyMessage(2);
			e.printStackTrace();
			return;
		}
		// Even after a login that threw nothing, code 1 is sent if the client does not count
		// itself connected.
		if (sync.ftpClient.isConnected()) {
			sync.uiHandler.sendEmptyMessage(0);
		} else {
			sync.uiHandler.sendEmptyMessage(1);
		}
	}

}
