/*
 * Loads the long-pressed item's name, position and path into the file manager's operation handler,
 * then opens a context menu titled with that name.
 */
package com.norletor.filemanager.filedialog;

import android.view.View;
import android.widget.AdapterView;

class ItemLongClickListener implements android.widget.AdapterView.OnItemLongClickListener
{
  ItemLongClickListener(FileManager filemanager)
  {
    super();
    this.filemanager = filemanager;
  }

  public boolean onItemLongClick(AdapterView parent, View view, int position, long id)
  {
    boolean menuShown = false;
    // Returning false for positions out of range and for the back entry leaves the long press
    // unconsumed, so no menu appears.
    if (position >= filemanager.getFileItems().size())
       menuShown = false;
    else{
    	String name = filemanager.getFileItems().get(position).getName();
    	if (filemanager.getFileItems().get(position).getType() == FileItem.TYPE_BACK)
    		menuShown = false;
    	else{
    		filemanager.operationHandler.setName(name);
    		filemanager.operationHandler.setPosition(position);
    		filemanager.operationHandler.setPath(filemanager.getFileItems().get(position).getPath());
    		// The remote path is set only in browse mode 2; in other modes the operation handler
    		// keeps whatever remote path it already had.
    		if (filemanager.getBrowseMode() == 2)
    			filemanager.operationHandler.setRemotePath(filemanager.getFileItems().get(position).getRemotePath());
    		ContextMenuDialog contextMenu = new ContextMenuDialog(filemanager);
    		contextMenu.setMenuTitle(name);
    		contextMenu.show();
    		menuShown = true;
    	}
    }
    return menuShown;
  }
  final FileManager filemanager;
}
