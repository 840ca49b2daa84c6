/*
 * For index 0, inserts "(2)" before fileName's extension, so report.pdf becomes report(2).pdf, and
 * then calls proceed. Index 1 proceeds with the name unchanged, and other indexes do nothing.
 */
package com.norletor.filemanager.filedialog;

import android.content.DialogInterface;

import com.norletor.filemanager.filedialog.util.FileUtils;


class RenameClickListener implements DialogInterface.OnClickListener {
  final FileDialog dialog;

  RenameClickListener(FileDialog filedialog) {
    dialog = filedialog;
  }

  public void onClick(DialogInterface dialogInterface, int which) {
    switch (which) {
    default:
      break;

    case 0:
      dialog.fileName = FileUtils.insertBeforeExtension(dialog.fileName, "(2)");
      dialog.proceed();
      break;

    case 1:
      dialog.proceed();
      break;
    }
  }
}
