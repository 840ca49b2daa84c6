package com.norletor.filemanager.filedialog;

import android.content.DialogInterface;
import android.widget.Toast;

import com.norletor.softdatacable.R;

import java.io.File;

class RenameInputListener implements DialogInterface.OnClickListener {
  final FileDialog dialog;

  RenameInputListener(FileDialog filedialog) {
    dialog = filedialog;
  }

  /**
   * Renames the item to the trimmed input. An empty or unchanged name does nothing; a name that
   * exists beside it only shows a toast.
   */
  public void onClick(DialogInterface dialogInterface, int which) {
    String name = dialog.nameInput.getText().toString().trim();
    if (name.length() == 0 || name.equals(dialog.fileName)) return;
    if (new File(new File(dialog.filePath).getParentFile(), name).exists()) {
      Toast.makeText(dialog.activity, name + dialog.activity.getString(R.string.existed), Toast.LENGTH_SHORT).show();
      return;
    }
    dialog.rename(name);
  }
}
