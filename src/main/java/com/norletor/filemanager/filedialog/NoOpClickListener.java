/*
 * Click handler whose onClick does nothing. The FileDialog it stores is never used.
 */
package com.norletor.filemanager.filedialog;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener {
  final FileDialog dialog;

  NoOpClickListener(FileDialog filedialog) {
    dialog = filedialog;
  }

  public void onClick(DialogInterface dialogInterface, int which) {}
}
