/*
 * Runs the operation for a tapped context-menu cell, using the cell position itself as the
 * operation code, then sets the menu bars. Position 2, and position 3 outside browse mode 2, show
 * the paste bar; position 4 shows the main bar; other positions leave the bars unchanged.
 */
package com.norletor.filemanager.filedialog;

import android.view.View;
import android.widget.AdapterView;

class MenuItemClickListener implements AdapterView.OnItemClickListener {
	final ContextMenuDialog menuDialog;

	MenuItemClickListener(ContextMenuDialog dialog) {
		menuDialog = dialog;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {

		menuDialog.fileManager.operationHandler.execute(null, position);
		if (position == 2) {
			menuDialog.fileManager.mainMenuBar.setVisibility(View.GONE);
			menuDialog.fileManager.pasteMenuBar.setVisibility(View.VISIBLE);
			menuDialog.fileManager.multiMenuBar.setVisibility(View.GONE);
		} else if (position == 3){
		    if (menuDialog.fileManager.getBrowseMode() != 2){
		        menuDialog.fileManager.mainMenuBar.setVisibility(View.GONE);
	            menuDialog.fileManager.pasteMenuBar.setVisibility(View.VISIBLE);
	            menuDialog.fileManager.multiMenuBar.setVisibility(View.GONE);		        
		    }
		}else if (position == 4) {
			menuDialog.fileManager.mainMenuBar.setVisibility(View.VISIBLE);
			menuDialog.fileManager.pasteMenuBar.setVisibility(View.GONE);
			menuDialog.fileManager.multiMenuBar.setVisibility(View.GONE);
		}
		// The dialog closes for every position, after the operation has been started.
		menuDialog.dismiss();
	}
};
