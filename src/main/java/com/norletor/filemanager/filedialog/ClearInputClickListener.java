/*
 * Clears the owning FileDialog's name input field when any button of its dialog is clicked.
 */
package com.norletor.filemanager.filedialog;

import android.content.DialogInterface;


class ClearInputClickListener implements DialogInterface.OnClickListener {
  final FileDialog dialog;

  ClearInputClickListener(FileDialog filedialog) {
    dialog = filedialog;
  }

  public void onClick(DialogInterface dialogInterface, int which) {
    dialog.nameInput.setText("");
  }
}
