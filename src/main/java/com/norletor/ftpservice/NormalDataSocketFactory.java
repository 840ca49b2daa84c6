/*
 * Holds one pending data-connection setup. onPasv listens on a free local port, onPort records
 * where the client listens, and onTransfer turns whichever was set into a connected socket. Each
 * of these three calls clears the previous state first. A new PASV or PORT therefore replaces the
 * old one, and every transfer uses up the setup, so the next transfer needs a fresh PASV or PORT.
 */
package com.norletor.ftpservice;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class NormalDataSocketFactory extends DataSocketFactory {
	/**
	 * 30 seconds, used both for waiting on accept and for connecting.
	 */
	static final int SOCKET_TIMEOUT = 30 * 1000;

	// passive mode: the socket we listen on
	protected ServerSocket server = null;
	// active mode: where the client listens
	protected InetAddress remoteAddr;
	protected int remotePort;

	public NormalDataSocketFactory() {
		clearState();
	}

	private void clearState() {
		if (server != null) {
			try {
				server.close();
			} catch (IOException e) {
			}
		}
		server = null;
		remoteAddr = null;
		remotePort = 0;
	}

	public int onPasv() {
		clearState();
		try {
			// Port 0 lets the system pick a free port. The caller gets that port, or 0 on failure.
			server = new ServerSocket(0);
			myLog.l(Log.DEBUG, "Data socket pasv() listen successful");
			return server.getLocalPort();
		} catch (IOException e) {
			myLog.l(Log.ERROR, "Data socket creation error");
			clearState();
			return 0;
		}
	}

	public boolean onPort(InetAddress dest, int port) {
		clearState();
		remoteAddr = dest;
		remotePort = port;
		// Nothing is connected yet; the connection is made in onTransfer, so this call returns
		// true in every case.
		return true;
	}

	public Socket onTransfer() throws IOException {
		Socket socket = null;
		try {
			if (server != null) {
				// accept waits at most 30 s; a timeout is thrown as an IOException to the caller.
				server.setSoTimeout(SOCKET_TIMEOUT);
				socket = server.accept();
				myLog.l(Log.DEBUG, "onTransfer pasv accept successful");
			} else if (remoteAddr != null && remotePort != 0) {
				socket = new Socket();
				socket.connect(new InetSocketAddress(remoteAddr, remotePort), SOCKET_TIMEOUT);
				myLog.l(Log.DEBUG, "onTransfer port connect successful");
			} else {
				// With neither mode set up, null is returned.
				myLog.l(Log.INFO, "PORT or PASV must come before a transfer");
			}
		} finally {
			// Runs on every path, so the listening socket is closed and the setup is dropped even
			// after a failure.
			clearState();
		}
		return socket;
	}
}
