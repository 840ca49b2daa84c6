/*
 * Carries one copy request, a file list and a destination fixed at construction, so
 * CopyFileService.copyFiles runs on whichever thread executes this Runnable.
 */
package com.norletor.filemanager.filedialog;

import java.util.ArrayList;

class CopyTask implements Runnable {
	final CopyFileService service;
	ArrayList files;
	String destination;

	public CopyTask(CopyFileService copyFileService,
			ArrayList files, String destination) {
		super();
		service = copyFileService;
		this.files = files;
		this.destination = destination;
	}

	@Override
	public void run() {
		service.copyFiles(files, destination);
	}
}
