/*
 * Handles the refresh dialog's button. A pending ignoreRefresh flag is used up once and skips the
 * reload; otherwise the list loader is un-stopped and the current folder is listed again.
 */
package com.norletor.filemanager.filedialog;

import android.content.DialogInterface;

class RefreshDialogListener implements android.content.DialogInterface.OnClickListener
{
  RefreshDialogListener(FileManager filemanager)
  {
    super();
    this.filemanager = filemanager;
  }

  public void onClick(DialogInterface dialog, int which)
  {
      if (filemanager.ignoreRefresh)
      {
          filemanager.ignoreRefresh = false;
      } else
      {
          filemanager.listLoader.stopped = false;
          filemanager.browseTo(filemanager.getCurrentPath());
      }
      filemanager.refreshDialog.dismiss();
  }
  final FileManager filemanager;
}
