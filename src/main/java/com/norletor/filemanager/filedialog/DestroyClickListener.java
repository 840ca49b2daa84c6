/*
 * Kills the FileDialog's shared process if one is set, then nulls the field so that later checks
 * see none.
 */
package com.norletor.filemanager.filedialog;

import android.content.DialogInterface;

class DestroyClickListener implements DialogInterface.OnClickListener {
  final FileDialog dialog;

  DestroyClickListener(FileDialog fileDialog) {
    dialog = fileDialog;
  }

  public void onClick(DialogInterface dialogInterface, int i) {
    if (null != dialog.process) dialog.process.destroy();
    dialog.process = null;
  }
}
