/*
 * Dismisses the dialog when its button is pressed and does nothing else, whichever button index
 * arrives.
 */
package com.norletor.filemanager.filedialog;

import android.content.DialogInterface;

class CloseDialogListener implements android.content.DialogInterface.OnClickListener
{
  CloseDialogListener(FileManager filemanager)
  {
    super();
    this.filemanager = filemanager;
  }

  public void onClick(DialogInterface dialog, int which)
  {
    dialog.dismiss();
  }
  final FileManager filemanager;
}
