/*
 * Handles taps on the file manager's menu bars. Three bars are swapped by visibility: the main
 * bar, the paste bar shown after copy or cut, and the multi-select bar; most cases leave exactly
 * one of them showing. Copy, cut, delete and paste call operationHandler.execute with codes 12,
 * 13, 5 and 4, and the cart views show the selection size when copy or cut starts. In browse mode
 * 2 the parent-folder button switches between /system/app and /data/app instead of opening search.
 */
package com.norletor.filemanager.filedialog;

import android.content.Intent;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norletor.filemanager.filedialog.util.FileUtils;
import com.norletor.softdatacable.R;
import com.norletor.softdatacable.SettingsPreference;

import java.util.ArrayList;

class MenuClickListener implements View.OnClickListener {
	final FileManager fileManager;

	MenuClickListener(FileManager manager) {
		super();
		fileManager = manager;
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		LinearLayout cartContent = (LinearLayout) fileManager
				.findViewById(R.id.cartContent);
		TextView cartNumber = (TextView) fileManager.findViewById(R.id.cartNumber);
		switch (id) {
		case R.id.menu_parentFolder:
			if (fileManager.getBrowseMode() == 2) {
				// The flag flips first, so the branch below tests the new state: turning it on
				// lists /system/app, turning it off lists /data/app.
				fileManager.showSystemApps = (!fileManager.showSystemApps);
				ImageView parentFolderImage = (ImageView) fileManager
						.findViewById(R.id.parentFolderImg);
				if (fileManager.showSystemApps) {
					fileManager.listPath = "/system/app";
					parentFolderImage.setImageResource(R.drawable.ic_download);
					Toast.makeText(fileManager, R.string.loadingSysApps, Toast.LENGTH_SHORT).show();
				} else {
					fileManager.listPath = "/data/app";
					parentFolderImage.setImageResource(R.drawable.ic_sysapp);
					Toast.makeText(fileManager, R.string.loadingPrivateApps, Toast.LENGTH_SHORT)
							.show();
				}
				fileManager.browseTo(fileManager.listPath);
				break;
			}
			// Outside browse mode 2 this button opens the search dialog, but only when no search
			// is already running.
			if (fileManager.isSearching) {
				Toast.makeText(fileManager,
						fileManager.getString(R.string.searching), Toast.LENGTH_SHORT).show();
				break;
			}
			// The dialog is built on a light dialog theme, and searchListener receives the keyword
			// and options when OK is tapped.
			ContextThemeWrapper themeWrapper = new ContextThemeWrapper(
					fileManager, R.style.Theme_Sherlock_Light_Dialog);
			SearchDialog searchDialog = new SearchDialog(
					themeWrapper);
			searchDialog.setCallback(fileManager.searchListener);
			searchDialog.show();
			break;
		case R.id.menu_newFolder:
		case R.id.pasteNewFolder:
			fileManager.createNewFolder();
			break;
		case R.id.menu_sortMode:
			fileManager.showSortDialog();
			break;
		case R.id.menu_multiMode:
			// This case only turns multi-select on; the guard stops an active mode from being
			// toggled off by a second tap.
			if (!fileManager.multiSelectMode)
				fileManager.setMultiSelectMode(!fileManager.multiSelectMode);
			fileManager.mainMenuBar.setVisibility(View.GONE);
			fileManager.pasteMenuBar.setVisibility(View.GONE);
			fileManager.multiMenuBar.setVisibility(View.VISIBLE);
			fileManager.showTitleText(
					fileManager.getResources().getString(R.string.multiMode));
			break;
		// This button opens SettingsPreference; if the activity cannot start, a toast reports an
		// internal error instead of crashing.
		case R.id.menu_folderSearch:
			try {
				Intent intent = new Intent();
				intent.setClass(fileManager, SettingsPreference.class);
				fileManager.startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(fileManager, R.string.internalError, Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
			break;
		case R.id.menu_copy:
			// With a selection, operation 12 starts, the cart shows the selected count and
			// multi-select ends; without one the cart is hidden. Either way the paste bar is
			// shown.
			if (fileManager.getSelectedCount() > 0) {
				fileManager.operationHandler.execute(null, 12);
				cartContent.setVisibility(View.VISIBLE);
				cartNumber.setText(String.valueOf(fileManager.getSelectedCount()));
				if (fileManager.multiSelectMode)
					fileManager.setMultiSelectMode(!fileManager.multiSelectMode);
			} else {
				cartContent.setVisibility(View.GONE);
				cartNumber.setText("");
			}
			fileManager.mainMenuBar.setVisibility(View.GONE);
			fileManager.pasteMenuBar.setVisibility(View.VISIBLE);
			fileManager.multiMenuBar.setVisibility(View.GONE);
			break;
		case R.id.menu_cut:
			// Cut is refused with a toast in browse mode 2.
			if (fileManager.getBrowseMode() == 2) {
				Toast.makeText(
						fileManager,
						fileManager.getString(R.string.funcNotSupported),
						Toast.LENGTH_SHORT).show();
				break;

			}
			if (fileManager.getSelectedCount() > 0) {
				fileManager.operationHandler.execute(null, 13);
				cartContent.setVisibility(View.VISIBLE);
				cartNumber.setText(String.valueOf(fileManager.getSelectedCount()));
				if (fileManager.multiSelectMode)
					fileManager.setMultiSelectMode(!fileManager.multiSelectMode);
			} else {
				cartContent.setVisibility(View.GONE);
				cartNumber.setText("");
			}
				fileManager.mainMenuBar.setVisibility(View.GONE);
				fileManager.pasteMenuBar.setVisibility(View.VISIBLE);
				fileManager.multiMenuBar.setVisibility(View.GONE);
			break;
		case R.id.menu_delete:
			// Delete does nothing without a selection and leaves the bars as they are.
			if (fileManager.getSelectedCount() > 0)
				fileManager.operationHandler.execute(null, 5);
			break;
		case R.id.menu_directPush:
			// A push needs at least one connected client; in every case the tap ends by leaving
			// multi-select, clearing the selection and cart, and showing the main bar.
			if (fileManager.connectedClients.size() <= 0) {
				Toast.makeText(fileManager.getApplicationContext(),
						R.string.noUsersConnected, Toast.LENGTH_SHORT).show();
			} else if (fileManager.getSelectedPositions().size() > 0) {
				// Reusing the queue first drops any files left over from an earlier push.
				if (fileManager.pushQueue == null) {
					fileManager.pushQueue = new ArrayList();
				}else{
					fileManager.pushQueue.clear();
				}
				for (int index = 0; index < fileManager.getSelectedPositions().size(); ++index) {
					int position = ((Integer) fileManager.getSelectedPositions().get(index)).intValue();
					// Positions at or beyond the current item count are skipped, so get cannot
					// throw.
					if (position < fileManager.getFileItems().size())
						fileManager.pushQueue.add(fileManager.getFileItems()
								.get(position));
				}
				// Only the first file is pushed here. The rest stay queued and are sent one by one
				// when HostServiceHandler handles message 11.
				if (fileManager.pushQueue != null && fileManager.pushQueue.size() > 0) {
					fileManager.pushFile((FileItem) fileManager.pushQueue.get(0));
					fileManager.pushQueue.remove(0);
				}
			}
				if (fileManager.multiSelectMode)
					fileManager.setMultiSelectMode(!fileManager.multiSelectMode);
				cartContent.setVisibility(View.GONE);
				cartNumber.setText("");
				fileManager.clearSelection();
				fileManager.mainMenuBar.setVisibility(View.VISIBLE);
				fileManager.pasteMenuBar.setVisibility(View.GONE);
				fileManager.multiMenuBar.setVisibility(View.GONE);
			break;
		case R.id.menu_back:
		case R.id.menu_cancel:
				// Back and cancel both return to plain browsing: selection and cart cleared, main
				// bar shown.
				if (fileManager.multiSelectMode)
					fileManager.setMultiSelectMode(!fileManager.multiSelectMode);
				cartContent.setVisibility(View.GONE);
				cartNumber.setText("");
				fileManager.clearSelection();
				fileManager.mainMenuBar.setVisibility(View.VISIBLE);
				fileManager.pasteMenuBar.setVisibility(View.GONE);
				fileManager.multiMenuBar.setVisibility(View.GONE);
			break;
		case R.id.paste_parentFolder:
			String path = fileManager.getCurrentPath();
			// The parent button stops at the top level, which is / in mode 1 and the FileUtils
			// storage directory in mode 0; in mode 2 it does nothing.
			if ((fileManager.getBrowseMode() == 1) && (path.equals("/"))) {
				Toast.makeText(fileManager, R.string.topLevelFolder, Toast.LENGTH_SHORT)
						.show();
				break;
			}
			if ((fileManager.getBrowseMode() == 0)
					&& (path.equals(FileUtils
							.storageDir(fileManager)))) {
				Toast.makeText(fileManager, R.string.topLevelFolder, Toast.LENGTH_SHORT)
						.show();
				break;

			}
			if (fileManager.getBrowseMode() != 2)fileManager.goToParentFolder();
			break;
		case R.id.menu_paste:
			// Paste runs operation 4 without checking the selection, then returns to the main bar.
			fileManager.operationHandler.execute(null, 4);
			cartContent.setVisibility(View.GONE);
			cartNumber.setText("");
			if (fileManager.multiSelectMode)
				fileManager.setMultiSelectMode(!fileManager.multiSelectMode);
			fileManager.mainMenuBar.setVisibility(View.VISIBLE);
			fileManager.pasteMenuBar.setVisibility(View.GONE);
			fileManager.multiMenuBar.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}
}
