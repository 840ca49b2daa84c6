/*
 * Checks a keyword from the search dialog; if it is usable, it marks the search as begun and runs
 * SearchTask on a new thread, keeping the scan off the UI thread.
 */
package com.norletor.filemanager.filedialog;

import android.text.TextUtils;
import android.widget.Toast;

import com.norletor.softdatacable.R;

class SearchListener implements SearchRequestListener {
	final FileManager fileManager;

	SearchListener(FileManager manager) {
		super();
		fileManager = manager;
	}

	@Override
	public void search(String keyword, boolean searchAll,
			boolean caseSensitive) {
		// An empty keyword, or one containing /, is refused with a toast and starts nothing.
		if (TextUtils.isEmpty(keyword))
			Toast.makeText(fileManager, fileManager.getString(R.string.keyword_empty), Toast.LENGTH_SHORT)
					.show();
		else if (keyword.contains("/"))
			Toast.makeText(fileManager,
					fileManager.getString(R.string.key_word_can_not_contain), Toast.LENGTH_SHORT)
					.show();
		else {
			fileManager.beginSearch(keyword);
			new Thread(new SearchTask(fileManager, keyword, searchAll,
					caseSensitive)).start();
		}
	}
}
