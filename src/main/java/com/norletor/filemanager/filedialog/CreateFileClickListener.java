/*
 * Creates a file or folder named by the dialog's trimmed input inside the activity's current
 * directory, then reloads the listing. If an entry with that name already exists, a toast is shown
 * and nothing else happens. In root mode a su shell runs mkdir or echo, and its exit status
 * decides success. Otherwise File.mkdirs or createNewFile is used. Past the existence check, the
 * input field is cleared at the end.
 */
package com.norletor.filemanager.filedialog;

import android.content.DialogInterface;
import android.widget.Toast;

import com.norletor.softdatacable.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;


class CreateFileClickListener implements DialogInterface.OnClickListener {
  final FileDialog dialog;

  CreateFileClickListener(FileDialog filedialog) {
    dialog = filedialog;
  }

  public void onClick(DialogInterface dialogInterface, int which) {
    boolean created = false;
    String name = dialog.nameInput.getText().toString().trim();
    String path = dialog.activity.getCurrentPath() + "/" + name;
    File file = new File(path);
    if (file.exists()) {
      Toast.makeText(dialog.activity, name + dialog.activity.getString(R.string.existed), Toast.LENGTH_SHORT).show();
      return;
    }

    Process process = null;
    try {
      if (dialog.activity.isRootMode()) {
        // In root mode the entry is created through a su shell
        process = dialog.activity.shellCommands.runtime.exec("su");
        DataOutputStream shellInput = new DataOutputStream(process.getOutputStream());
        BufferedReader errorReader;
        // Wrapping the path in single quotes stops the shell from expanding it. Each embedded
        // quote becomes '\'' so that a'b is sent as 'a'\''b'.
        String quotedPath = "'" + path.replace("'", "'\\''") + "'";
        String command;
        // The trailing exit ends the su shell so that waitFor can return. The echo redirection
        // makes a file holding one newline.
        if (dialog.createFolder) command = "mkdir " + quotedPath + "\nexit\n";
        else command = "echo > " + quotedPath + "\nexit\n";

        shellInput.write(command.getBytes());
        shellInput.flush();
        shellInput.close();
        errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
        // A non-zero status shows the first stderr line, which may be null, and leaves created
        // false.
        if (process.waitFor() != 0) Toast.makeText(dialog.activity, errorReader.readLine(), Toast.LENGTH_LONG).show();
        else created = true;
      } else if (dialog.createFolder) {
        created = file.mkdirs();
        if (!created) Toast.makeText(dialog.activity, dialog.activity.getString(R.string.creat_folder_failure), Toast.LENGTH_SHORT).show();
      } else {
        created = file.createNewFile();
        if (!created) Toast.makeText(dialog.activity, dialog.activity.getString(R.string.creat_file_failure), Toast.LENGTH_SHORT).show();
      }
      if (created) {
        dialog.activity.browseTo(dialog.activity.getCurrentPath());
        // After the reload, the list scrolls back to the index held in the activity's
        // operationHandler.position.
        dialog.activity.fileListView.setSelection(dialog.activity.operationHandler.position);
      }
    } catch (IOException e) {
      e.printStackTrace();
      Toast.makeText(dialog.activity, dialog.activity.getString(R.string.lack_permission), Toast.LENGTH_SHORT).show();
    } catch (InterruptedException e) {
      e.printStackTrace();
    } finally {
      // Runs on every path, including the exception paths, so the su process is always destroyed.
      if (process != null) process.destroy();

    }

    dialog.nameInput.setText("");
  }
}
