/*
 * Handles the task dialog's buttons. Neutral hides it and switches the task to background.
 * Negative cancels the task, shows a toast, dismisses the dialog and clears inOperation. Other
 * buttons are ignored.
 */
package com.norletor.filemanager.filedialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.norletor.softdatacable.R;

class TaskDialogClickListener implements DialogInterface.OnClickListener {
  final FileDialog dialog;

  TaskDialogClickListener(FileDialog filedialog) {
    dialog = filedialog;
  }

  public void onClick(DialogInterface dialogInterface, int which) {
    switch (which) {

    case DialogInterface.BUTTON_NEUTRAL:
      dialog.runInBackground = true;
      ((Dialog) (dialogInterface)).hide();
      dialog.task.setBackground(true);
      break;

    case DialogInterface.BUTTON_NEGATIVE:
      dialog.task.cancel();
      Toast.makeText(dialog.activity, dialog.activity.getString(R.string.cancelOperation), Toast.LENGTH_SHORT)
          .show();
      dialogInterface.dismiss();
      dialog.inOperation = false;
      break;

    default:
      return;
    }
  }

}
