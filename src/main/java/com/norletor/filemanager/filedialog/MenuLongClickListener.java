/*
 * Explains the menu-bar buttons on long press: each button id shows a short toast naming its
 * action, using the same ids as MenuClickListener. Returning true consumes the long press, so the
 * button's normal click does not also fire.
 */
package com.norletor.filemanager.filedialog;

import android.view.View;
import android.widget.Toast;

import com.norletor.softdatacable.R;

class MenuLongClickListener implements View.OnLongClickListener {
	final FileManager fileManager;

	MenuLongClickListener(FileManager manager) {
		super();
		fileManager = manager;
	}

	@Override
	public boolean onLongClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.menu_parentFolder:
			// In browse mode 2 the parent-folder tap toggles the app list, so the hint names the
			// list a tap would switch to: downloaded apps while system apps are shown, system apps
			// otherwise.
			if (fileManager.getBrowseMode() == 2) {
				if (fileManager.showSystemApps) {
					Toast.makeText(fileManager, R.string.downloadedAppsTxt, Toast.LENGTH_SHORT).show();
					break;
				}
				Toast.makeText(fileManager, R.string.systemAppsTxt, Toast.LENGTH_SHORT).show();
				break;
			}
			// Outside browse mode 2 the same button opens search, so the hint is the search label.
			Toast.makeText(fileManager.getApplicationContext(), R.string.search, Toast.LENGTH_SHORT)
					.show();
			break;
		case R.id.menu_newFolder:
		case R.id.pasteNewFolder:
			Toast.makeText(fileManager.getApplicationContext(),
					R.string.menuNewDir, Toast.LENGTH_SHORT).show();
			break;
		case R.id.menu_sortMode:
			Toast.makeText(fileManager.getApplicationContext(), R.string.sortTitleTxt,
					Toast.LENGTH_SHORT).show();
			break;
		case R.id.menu_multiMode:
			Toast.makeText(fileManager.getApplicationContext(),
					R.string.menuMultiSelect, Toast.LENGTH_SHORT).show();
			break;
		// A tap on this id opens settings in MenuClickListener, and the hint is the settings text
		// to match.
		case R.id.menu_folderSearch:
			Toast.makeText(fileManager.getApplicationContext(),
					R.string.btn_settings_txt, Toast.LENGTH_SHORT).show();
			break;
		case R.id.menu_copy:
			Toast.makeText(fileManager.getApplicationContext(),
					R.string.menu_copyTxt, Toast.LENGTH_SHORT).show();
			break;
		case R.id.menu_cut:
			Toast.makeText(fileManager.getApplicationContext(), R.string.menuCutTxt,
					Toast.LENGTH_SHORT).show();
			break;
		case R.id.menu_delete:
			Toast.makeText(fileManager.getApplicationContext(),
					R.string.menuDeleteTxt, Toast.LENGTH_SHORT).show();
			break;
		case R.id.menu_directPush:
			Toast.makeText(fileManager.getApplicationContext(),
					R.string.menuPushTxt, Toast.LENGTH_SHORT).show();
			break;
		case R.id.menu_back:
		case R.id.menu_cancel:
			Toast.makeText(fileManager.getApplicationContext(),
					R.string.menuBackTxt, Toast.LENGTH_SHORT).show();
			break;
		case R.id.paste_parentFolder:
			Toast.makeText(fileManager.getApplicationContext(),
					R.string.menuParentDir, Toast.LENGTH_SHORT).show();
			break;
		case R.id.menu_paste:
			Toast.makeText(fileManager.getApplicationContext(),
					R.string.menuPasteTxt, Toast.LENGTH_SHORT).show();
			break;
		// Unknown ids show nothing but still report the long press as handled.
		default:
			break;
		}
		return true;
	}
}
