/*
 * Calls reset(null) on the owning FileDialog, whichever button of its dialog is clicked.
 */
package com.norletor.filemanager.filedialog;

import android.content.DialogInterface;

class ResetClickListener implements DialogInterface.OnClickListener {
  final FileDialog dialog;

  ResetClickListener(FileDialog fileDialog) {
    dialog = fileDialog;
  }

  public void onClick(DialogInterface dialogInterface, int which) {
    dialog.reset(null);
  }
}
