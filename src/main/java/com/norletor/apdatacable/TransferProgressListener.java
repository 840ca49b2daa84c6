/*
 * Bridges ftp4j's transfer events to a TransferCallback. It adds up the bytes reported for each
 * chunk and passes on the running total. When built with a file, it also reports that file's name
 * and size when the transfer starts.
 */
package com.norletor.apdatacable;

import it.sauronsoftware.ftp4j.FTPDataTransferListener;

import java.io.File;

public class TransferProgressListener implements FTPDataTransferListener {
	private long bytesTransferred = 0;
	private TransferCallback listener;
	private File file = null;
	
	public TransferProgressListener(TransferCallback listener) {
		this.listener = listener;
	}
	
	public TransferProgressListener(File file, TransferCallback listener) {
		this.file = file;
		this.listener = listener;
	}
	
	public void aborted() {
		// Ignored
	}

	/**
	 * Completed repeats the final total; aborted and failed send nothing, so the callback gets no
	 * end event for those cases.
	 */
	public void completed() {
		if(listener!=null)
			listener.reportProgress(bytesTransferred);
	}

	public void failed() {
		// Ignored
	}

	public void started() {
		// Reset at start so one listener can serve more than one transfer; with a file, progress
		// -1 is sent before any bytes arrive.
		bytesTransferred = 0;
		if(file!=null&&listener != null){
			listener.setFileName(file.getName());
			listener.setSize(file.length());
			listener.reportProgress(-1);
		}
	}

	public void transferred(int length) {
		// Example: chunks of 4096 and then 1024 bytes report 4096 and then 5120.
		bytesTransferred += length;
		if(listener!=null)
			listener.reportProgress(bytesTransferred);
	}
}
