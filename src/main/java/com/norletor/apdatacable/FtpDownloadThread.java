/*
 * Runs one FtpManager download off the caller's thread: run() passes the remote path and its
 * folder flag to downloadPath, which reports through the handler.
 */
package com.norletor.apdatacable;

class FtpDownloadThread extends Thread{
	final FtpManager owner;
	private final String remotePath;
	private final boolean isDir;
	FtpDownloadThread(FtpManager owner, String remotePath, boolean isDir){
		this.owner = owner;
		this.remotePath = remotePath;
		this.isDir = isDir;
	}
	@Override
	public void run(){
		owner.downloadPath(remotePath, isDir);
	}
}
