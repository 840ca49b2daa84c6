package com.norletor.filemanager.filedialog;

import android.content.DialogInterface;

class ConnectRejectListener implements android.content.DialogInterface.OnClickListener
{
  ConnectRejectListener(FileManager filemanager, String phoneId)
  {
    super();
    this.filemanager = filemanager;
    this.phoneId = phoneId;
  }

  /**
   * Dismisses the dialog and answers the connection request of phoneId with reply code 5.
   */
  public void onClick(DialogInterface dialog, int which)
  {
    dialog.dismiss();
    filemanager.sendReply(5, phoneId);
  }
  final FileManager filemanager;
  private final String phoneId;
}
