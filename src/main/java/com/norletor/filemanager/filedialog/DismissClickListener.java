/*
 * Dismisses whichever dialog was clicked. The stored FileDialog reference is never read.
 */
package com.norletor.filemanager.filedialog;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
  final FileDialog dialog;

  DismissClickListener(FileDialog fileDialog) {
    dialog = fileDialog;
  }

  public void onClick(DialogInterface dialogInterface, int i) {
    dialogInterface.dismiss();
  }
}
