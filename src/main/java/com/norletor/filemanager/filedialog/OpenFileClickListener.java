/*
 * Sends a VIEW intent for the dialog's filePath with a MIME type picked by the clicked item index.
 * If no app can handle it, a toast is shown instead.
 */
package com.norletor.filemanager.filedialog;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.norletor.softdatacable.R;

import java.io.File;

class OpenFileClickListener implements DialogInterface.OnClickListener {
  final FileDialog dialog;

  OpenFileClickListener(FileDialog filedialog) {
    dialog = filedialog;
  }

  public void onClick(DialogInterface dialogInterface, int which) {
    Intent intent = new Intent("android.intent.action.VIEW");
    Uri uri = Uri.fromFile(new File(dialog.filePath));
    // Indexes 0 to 4 map to text, image, video, audio and package archive. Any other index returns
    // before an intent is sent.
    switch (which) {
    default:
      return;

    case 0:
      intent.setDataAndType(uri, "text/*");
      break;

    case 1:
      intent.setDataAndType(uri, "image/*");
      break;

    case 2:
      intent.setDataAndType(uri, "video/*");
      break;

    case 3:
      intent.setDataAndType(uri, "audio/*");
      break;

    case 4:
      intent.setDataAndType(uri, "application/vnd.android.package-archive");
      break;
    }
    try {
      // The activity receives the outcome in onActivityResult with request code 2.
      dialog.activity.startActivityForResult(intent, 2);
    } catch (ActivityNotFoundException e) {
      Toast.makeText(dialog.activity, dialog.activity.getString(R.string.can_not_open_file), Toast.LENGTH_SHORT).show();
    }
  }
}
