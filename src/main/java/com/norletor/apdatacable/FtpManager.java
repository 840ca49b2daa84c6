/*
 * Drives an ftp4j client for a fixed host, port and local folder. login() starts FtpLoginThread
 * and joins it, so isLoggedIn() is settled when login returns. download() then starts an
 * FtpDownloadThread, which walks a file or folder and copies each file under localDir. Before each
 * transfer fileName and fileSize are set, and TransferProgressListener feeds reportProgress while
 * it runs. The client is shared by these threads, so a download before a successful login hits a
 * null client, which ends in message 12 followed by message 9 with status false.
 */
package com.norletor.apdatacable;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.norletor.ftpservice.MyLog;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPFile;

import java.io.File;

/**
 * FTP client of the joining phone. It logs in to the host with the pair the host sent and
 * downloads what the host pushes into the local folder, reporting to the handler: 10 at the start of
 * each file, 7 with the bytes received, 9 at the end, 12 on an error.
 */
public class FtpManager implements TransferCallback {
	private Handler handler;
	private String host;
	private int port;
	private String localDir;
	/**
	 * Made anew by each connectAndLogin; read by the download threads and by abortTransfer and
	 * disconnect.
	 */
	private FTPClient client = null;
	/**
	 * Set true only after both connect and login succeed; any exception in either resets it to
	 * false.
	 */
	private boolean loggedIn = false;
	private String fileName = null;
	private long fileSize = 0;
	MyLog log = new MyLog(this.getClass().getName());

	public FtpManager(Handler h, String host, int port, String localDir) {
		this.handler = h;
		this.host = host;
		this.port = port;
		this.localDir = localDir;
	}

	/**
	 * Connects and logs in on a worker thread and waits for it, so the result is known on return.
	 */
	public void login(String user, String pw) {
		Thread loginThread = new FtpLoginThread(this, user, pw);
		loginThread.start();
		try {
			// If this wait is interrupted, login returns before the worker is done, so isLoggedIn
			// may still show the earlier value.
			loginThread.join();
		} catch (InterruptedException e) {
			log.l(Log.DEBUG, "Interrupted while logging in");
		}
	}

	void connectAndLogin(String user, String pw) {
		try {
			client = new FTPClient();
			// The charset is set before connecting so it applies to the whole session, including
			// names in listings.
			client.setCharset("UTF-8");
			client.connect(host, port);
			client.login(user, pw);
			loggedIn = true;
		} catch (Exception e) {
			log.l(Log.ERROR, "FTP login to " + host + ":" + port + " failed: " + e);
			loggedIn = false;
		}
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public void download(String remotePath, boolean isDir) {
		new FtpDownloadThread(this, remotePath, isDir).start();
	}

	void downloadPath(String remotePath, boolean isDir) {
		// The local name is the last path segment, e.g. /share/a.jpg is saved as localDir/a.jpg.
		String name = new File(remotePath).getName();
		File local = new File(localDir, name);
		boolean status = false;
		try {
			if (isDir) {
				downloadDir(remotePath, local);
			} else {
				// the size comes from the listing of the parent folder
				String parent = remotePath.substring(0, remotePath.lastIndexOf('/') + 1);
				// For /share/a.jpg the parent is /share/; a path without any slash gives an empty
				// parent.
				client.changeDirectory(parent);
				// Stays 0 if the listing has no entry with that name, and 0 is then the size sent
				// in message 10.
				long size = 0;
				FTPFile[] files = client.list();
				for (int i = 0; i < files.length; i++) {
					if (files[i].getName().equals(name)) {
						size = files[i].getSize();
						break;
					}
				}
				downloadFile(remotePath, local, size);
			}
			// Reached only if every file was downloaded without an exception.
			status = true;
		} catch (Exception e) {
			log.l(Log.ERROR, "Download of " + remotePath + " failed: " + e);
			// On failure message 12 goes out first and then message 9 below with status false, so
			// the handler gets both.
			handler.sendEmptyMessage(12);
		}
		// Message 9 is sent in every case, with the local path, whether it was a folder, and the
		// outcome.
		Message msg = new Message();
		msg.what = 9;
		Bundle b = new Bundle();
		b.putString("downloadPath", local.getAbsolutePath());
		b.putBoolean("downloadFlag", isDir);
		b.putBoolean("status", status);
		msg.obj = b;
		handler.sendMessage(msg);
	}

	/**
	 * Mirrors the remote tree depth first. Each level changes the working directory before
	 * listing, so the listing belongs to remotePath; any exception stops the rest of the walk and
	 * reaches downloadPath.
	 */
	private void downloadDir(String remotePath, File local) throws Exception {
		local.mkdirs();
		client.changeDirectory(remotePath);
		FTPFile[] files = client.list();
		for (int i = 0; i < files.length; i++) {
			// Child paths are joined with a slash, e.g. /share/pics and a.jpg give
			// /share/pics/a.jpg.
			String path = remotePath + "/" + files[i].getName();
			File target = new File(local, files[i].getName());
			if (files[i].getType() == FTPFile.TYPE_DIRECTORY) {
				downloadDir(path, target);
			} else {
				downloadFile(path, target, files[i].getSize());
			}
		}
	}

	private void downloadFile(String remotePath, File local, long size) throws Exception {
		// Name and size are stored before message 10 so the start message and the later progress
		// refer to this file.
		setFileName(local.getName());
		setSize(size);
		Message msg = new Message();
		msg.what = 10;
		Bundle b = new Bundle();
		b.putString("filename", fileName);
		b.putLong("size", fileSize);
		msg.obj = b;
		handler.sendMessage(msg);
		// Blocks until the transfer ends; progress reaches the handler through the
		// TransferProgressListener built on this object.
		client.download(remotePath, local, new TransferProgressListener(this));
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setSize(long size) {
		this.fileSize = size;
	}

	/**
	 * Called while a file is being received; message 7 carries only the progress value, since name
	 * and size already went out in message 10.
	 */
	public void reportProgress(long progress) {
		Message msg = new Message();
		msg.what = 7;
		Bundle b = new Bundle();
		b.putLong("progress", progress);
		msg.obj = b;
		handler.sendMessage(msg);
	}

	/**
	 * Breaks the running data transfer; the blocked download then throws, which downloadPath turns
	 * into messages 12 and 9.
	 */
	public void abortTransfer() {
		try {
			if (client != null)
				client.abortCurrentDataTransfer(true);
		} catch (Exception e) {
			log.l(Log.DEBUG, "Abort failed: " + e);
		}
	}

	public void disconnect() {
		// Cleared first, so isLoggedIn reports false even if the disconnect itself fails.
		loggedIn = false;
		try {
			if (client != null && client.isConnected())
				client.disconnect(true);
		} catch (Exception e) {
			log.l(Log.DEBUG, "Disconnect failed: " + e);
		}
	}
}
