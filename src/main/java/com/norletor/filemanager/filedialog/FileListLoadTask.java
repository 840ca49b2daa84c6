/*
 * Loads a directory listing, or the app list when browse mode is 2, on a background thread. It
 * then, on the UI thread, replaces the file manager's items, scrolls to the top, refreshes the
 * adapter and closes the loading dialog. Only the first path given to execute is used.
 */
package com.norletor.filemanager.filedialog;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

public class FileListLoadTask extends AsyncTask {
	private String path;
	public boolean stopped;
	final FileManager fileManager;

	public FileListLoadTask(FileManager manager) {
		fileManager = manager;
	}

	protected List loadFiles(String[] paths) {
		path = paths[0];
		if (fileManager.getBrowseMode() == 2) {
			return fileManager.loadAppList();
		}
		return fileManager.loadFileList(this.path);
	}

	protected void showFiles(List files) {
		if (files != null) {
			ArrayList items = fileManager.getFileItems();
			items.clear();
			items.addAll(files);
			fileManager.fileListView.setSelection(0);
			fileManager.fileAdapter.notifyDataSetChanged();
		}
		// A null result leaves the old list in place but still closes the dialog; errors from
		// dismiss are ignored.
		if ((fileManager.loadingDialog != null) && (fileManager.loadingDialog.isShowing()))
			try {
				fileManager.loadingDialog.dismiss();
				fileManager.loadingDialog = null;
			} catch (Exception e) {
			}
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return loadFiles((String[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		showFiles((List) result);
	}
}
