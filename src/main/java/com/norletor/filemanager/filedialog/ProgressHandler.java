/*
 * Applies a file task's messages to the owning FileDialog by dispatching on msg.what. Depending on
 * the code, it builds, sizes, advances or labels the progress dialog, shows a toast or the result
 * dialog, hands a path to handleFile, updates the size line, forwards to the activity's uiHandler,
 * or ends the task. Any exception inside a case is swallowed.
 */
package com.norletor.filemanager.filedialog;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;
import android.widget.Toast;

import com.norletor.filemanager.filedialog.util.FileUtils;
import com.norletor.softdatacable.R;

class ProgressHandler extends Handler {
  final FileDialog dialog;

  ProgressHandler(FileDialog fileDialog) {
    dialog = fileDialog;
  }

  public void handleMessage(Message msg) {
    try {
      switch (msg.what) {
      // Codes 24, 29, 31 and 33 all call finishTask with their own code. Only 29 also clears
      // inOperation.
      case 24:
        FileDialog.finishTask(dialog, msg.what);
        break;

      case 20:
        // Root mode skips the progress dialog and calls startRootTask. Otherwise arg1 becomes the
        // bar maximum.
        if (dialog.activity.isRootMode()) {
          dialog.startRootTask();
        } else {
          dialog.createProgressDialog();
          dialog.progressDialog.setMax(msg.arg1);
          dialog.progressDialog.setMessage("---");
          dialog.progressDialog.show();
        }
        break;

      case 25:
        dialog.progressDialog.setMax(msg.arg1);
        break;

      case 26:
        // Code 26 sets absolute progress, while code 21 below adds arg1 to the current value.
        dialog.progressDialog.setProgress(msg.arg1);
        break;

      case 29:
        FileDialog.finishTask(dialog, msg.what);
        dialog.inOperation = false;
        break;

      case 21:
        if (dialog.progressDialog != null) dialog.progressDialog.incrementProgressBy(msg.arg1);
        break;

      case 28:
        Toast.makeText(dialog.activity, dialog.activity.getString(R.string.dele_file_error), Toast.LENGTH_SHORT)
            .show();
        break;

      case 33:
        FileDialog.finishTask(dialog, msg.what);
        break;
      case 30:
        dialog.prepareResultDialog();
        dialog.resultDialog.show();
        break;

      case 31:
        FileDialog.finishTask(dialog, 31);
        break;

      case 23:
        // A message without a Bundle passes an empty path.
        String path = msg.getData() != null ? msg.getData().getString("mf") : "";
        dialog.handleFile(path);
        break;

      case 32:
        // The size is written only when it is set and is not the marker "error". The text is
        // infoPrefix, the size label, three tabs and then the size.
        if (dialog.infoView != null && dialog.infoPrefix != null && dialog.fileSize != null
            && !dialog.fileSize.equals("error")) {
          String fileSize = dialog.infoPrefix + dialog.activity.getString(R.string.fileSizeTxt) + "\t\t\t"
              + dialog.fileSize;
          dialog.infoView.setText(fileSize);
        }
        break;

      case 22:
        Message copyMessage = dialog.activity.uiHandler.obtainMessage();
        copyMessage.what = 12;
        // Relays the message as code 12 with arg2 13, shifting position down by one. For example,
        // position 3 sends 2.
        copyMessage.arg1 = dialog.position - 1;
        copyMessage.arg2 = 13;
        dialog.activity.uiHandler.sendMessage(copyMessage);
        break;

      case 27:
        Bundle data = msg.getData();
        if (data != null && dialog.progressDialog != null) {
          ((TextView) dialog.progressDialog.findViewById(android.R.id.message)).setTextSize(14.0F);
          // Shows both paths and the bar maximum through formatSize, so a maximum of 1536 reads
          // "(Size: 1.5 KB)".
          dialog.progressDialog.setMessage(dialog.activity.getString(R.string.fromTxt) + ": "
              + data.getString("fp") + "\n\n" + dialog.activity.getString(R.string.toTxt) + ": "
              + data.getString("tp") + "\n\n" + "(Size: "
              + FileUtils.formatSize(dialog.progressDialog.getMax()) + ")");
        }
        break;
      }
    } catch (Exception e) {
    }
  }
}
