/*
 * Searches for matching names below the current folder on a worker thread. It sets isSearching and
 * searchState.active while it runs, and it reaches the UI only through uiHandler messages, such as
 * 20, which shows statusText at the start and the end.
 */
package com.norletor.filemanager.filedialog;

import android.os.Bundle;
import android.os.Message;

import com.norletor.softdatacable.R;

import java.io.File;
import java.util.ArrayList;

class SearchTask implements Runnable {
	private boolean caseSensitive;
	private String keyword;
	private boolean searchAll;
	final FileManager fileManager;

	public SearchTask(FileManager manager, String keyword,
			boolean searchAll, boolean caseSensitive) {
		fileManager = manager;
		this.keyword = keyword;
		this.searchAll = searchAll;
		this.caseSensitive = caseSensitive;
	}

	@Override
	public void run() {
		File directory = new File(fileManager.getCurrentPath());
		// The search fills its own list. The file items that the list view shows change only on
		// the UI thread: message 17 empties them and 18 adds the results.
		fileManager.searchResults = new ArrayList<FileItem>();
		fileManager.searchState.items.clear();
		fileManager.uiHandler.sendEmptyMessage(17);
		fileManager.statusText = fileManager.getCurrentPath();
		fileManager.uiHandler.sendEmptyMessage(20);
		fileManager.isSearching = true;
		fileManager.searchState.active = true;
		fileManager.uiHandler.sendEmptyMessage(21);
		Bundle bundle = new Bundle();
		bundle.putString("SEARCHFILEPATH", "SDC_SEARCHBACKPATH");
		Message message = fileManager.uiHandler.obtainMessage(22);
		message.setData(bundle);
		fileManager.uiHandler.sendMessage(message);
		// Build the match pattern from the keyword
		String pattern = null;
		// Pattern by mode: search-all uses the keyword as given; otherwise doc becomes .*doc.* and
		// a*b becomes a.*b, and in wildcard mode doc becomes *doc*.
		if (searchAll) {
			pattern = keyword;
		} else if (!fileManager.wildcardSearch) {
			if (!keyword.contains("*")) {
				pattern = ".*" + keyword + ".*";
			} else {
				pattern = keyword.replace("*", ".*");
			}
		} else {
			pattern = "*" + keyword + "*";
		}
		fileManager.searchFiles(fileManager.searchResults, directory, pattern, caseSensitive);
		fileManager.uiHandler.sendEmptyMessage(18);
		fileManager.isSearching = false;
		// statusText is shared with the UI thread; the message 20 sent next shows this finished
		// text.
		fileManager.statusText = fileManager.getResources().getString(R.string.done_search, keyword);
		fileManager.uiHandler.sendEmptyMessage(20);
		fileManager.searchState.active = false;
	}
}
