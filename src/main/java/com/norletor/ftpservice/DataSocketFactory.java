package com.norletor.ftpservice;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public abstract class DataSocketFactory {
	protected MyLog myLog = new MyLog(getClass().getName());

	/**
	 * Opens a listening data socket for passive mode.
	 * @return the port listened on, 0 or less on failure
	 */
	public abstract int onPasv();

	/**
	 * Remembers where to connect for an active mode transfer.
	 */
	public abstract boolean onPort(InetAddress dest, int port);

	/**
	 * Gives the data socket of the next transfer, null on failure.
	 */
	public abstract Socket onTransfer() throws IOException;
}
