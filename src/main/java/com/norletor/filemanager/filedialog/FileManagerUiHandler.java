package com.norletor.filemanager.filedialog;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.norletor.softdatacable.R;

/**
 * uiHandler of FileManager: item clicks from the click timer and the steps of a search thread,
 * brought onto the UI thread.
 */
class FileManagerUiHandler extends Handler {
	final FileManager fileManager;

	FileManagerUiHandler(FileManager manager) {
		super();
		fileManager = manager;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 16:
			// arg1 is the clicked position; stale positions are dropped.
			if (msg.arg1 >= fileManager.getFileItems().size())
				break;
			if (fileManager.multiSelectMode)
				fileManager.toggleSelection(msg.arg1);
			else
				fileManager.openItem(fileManager.getFileItems().get(msg.arg1));
			break;
		case 17:
			fileManager.getFileItems().clear();
			fileManager.fileAdapter.notifyDataSetChanged();
			break;
		case 18:
			fileManager.getFileItems().addAll(fileManager.searchResults);
			fileManager.fileAdapter.notifyDataSetChanged();
			fileManager.findViewById(R.id.searchIndicator).setVisibility(View.GONE);
			break;
		case 20:
			fileManager.showTitleText(fileManager.statusText);
			break;
		case 21:
			fileManager.findViewById(R.id.searchIndicator).setVisibility(View.VISIBLE);
			break;
		case 22:
			// The list now holds search results: Back and the back row on their top leave them.
			if (msg.getData() != null && msg.getData().getString("SEARCHFILEPATH") != null) {
				fileManager.showingResults = true;
				fileManager.getFileItems().add(0, fileManager.backRow(msg.getData().getString("SEARCHFILEPATH")));
				fileManager.fileAdapter.notifyDataSetChanged();
			}
			break;
		case 23:
			// The connection to the host could not be opened.
			fileManager.onConnectionEvent(msg.arg1);
			break;
		default:
			// 12 (a copy step) needs nothing here.
			break;
		}
	}
}
