package com.norletor.filemanager.filedialog;

import android.view.View;
import android.widget.Toast;

import com.norletor.softdatacable.R;

/**
 * Long-press handler for the menu buttons. It shows a short toast naming what the button does, and
 * never runs the action itself.
 */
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
			// In browse mode 2 the hint names the list the button would switch to. If system apps
			// are showing, it names downloaded apps, and the other way round.
			if (fileManager.getBrowseMode() == 2) {
				if (fileManager.showSystemApps) {
					Toast.makeText(fileManager, R.string.downloadedAppsTxt, 0).show();
					break;
				}
				Toast.makeText(fileManager, R.string.systemAppsTxt, 0).show();
				break;
			}
			Toast.makeText(fileManager.getApplicationContext(), R.string.search, 0)
					.show();
			break;
		case R.id.menu_newFolder:
		case R.id.pasteNewFolder:
			Toast.makeText(fileManager.getApplicationContext(),
					R.string.menuNewDir, 0).show();
			break;
		case R.id.menu_sortMode:
			Toast.makeText(fileManager.getApplicationContext(), R.string.sortTitleTxt,
					0).show();
			break;
		case R.id.menu_multiMode:
			Toast.makeText(fileManager.getApplicationContext(),
					R.string.menuMultiSelect, 0).show();
			break;
		case R.id.menu_folderSearch:
			Toast.makeText(fileManager.getApplicationContext(),
					R.string.btn_settings_txt, 0).show();
			break;
		case R.id.menu_copy:
			Toast.makeText(fileManager.getApplicationContext(),
					R.string.menu_copyTxt, 0).show();
			break;
		case R.id.menu_cut:
			Toast.makeText(fileManager.getApplicationContext(), R.string.menuCutTxt,
					0).show();
			break;
		case R.id.menu_delete:
			Toast.makeText(fileManager.getApplicationContext(),
					R.string.menuDeleteTxt, 0).show();
			break;
		case R.id.menu_directPush:
			Toast.makeText(fileManager.getApplicationContext(),
					R.string.menuPushTxt, 0).show();
			break;
		case R.id.menu_back:
		case R.id.menu_cancel:
			Toast.makeText(fileManager.getApplicationContext(),
					R.string.menuBackTxt, 0).show();
			break;
		case R.id.paste_parentFolder:
			Toast.makeText(fileManager.getApplicationContext(),
					R.string.menuParentDir, 0).show();
			break;
		case R.id.menu_paste:
			Toast.makeText(fileManager.getApplicationContext(),
					R.string.menuPasteTxt, 0).show();
			break;
		// Ids with no hint are still consumed, because true is returned below.
		default:
			break;
		}
		// Returning true consumes the long press, so no click follows it.
		return true;
	}
}
