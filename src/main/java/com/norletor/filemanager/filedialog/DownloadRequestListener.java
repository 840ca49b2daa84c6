package com.norletor.filemanager.filedialog;

import android.content.DialogInterface;

class DownloadRequestListener implements android.content.DialogInterface.OnClickListener
{
  DownloadRequestListener(FileManager filemanager, String s)
  {
    super();
    this.filemanager = filemanager;
    path = s;
  }

  /**
   * Dismisses the dialog and answers the request for path with reply code 5.
   */
  public void onClick(DialogInterface dialog, int which)
  {
    dialog.dismiss();
    filemanager.sendReply(5, path);
  }
  final FileManager filemanager;
  private final String path;
}
