/*
 * Confirm handler that closes the dialog, then resets the file manager's connection and refreshes
 * the status display with code -1 and empty text.
 */
package com.norletor.filemanager.filedialog;

import android.content.DialogInterface;

class ClearConfirmListener implements android.content.DialogInterface.OnClickListener
{
  ClearConfirmListener(FileManager filemanager)
  {
    super();
    this.filemanager = filemanager;
  }

  public void onClick(DialogInterface dialog, int which)
  {
    dialog.dismiss();
    filemanager.resetConnection();
    filemanager.showStatus(-1, 0, "");
  }
  final FileManager filemanager;
}
