/*
 * Handles a pick in the push-target chooser for a given path. A client position targets that
 * client, and a position past the list targets all of them. In browse mode 2 the file is first
 * copied by a FileCopyThread into apps/.tmp under the storage directory while a loading dialog
 * shows. In other modes the push command goes straight out.
 */
package com.norletor.filemanager.filedialog;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.norletor.apdatacable.FileCopyThread;
import com.norletor.filemanager.filedialog.util.FileUtils;
import com.norletor.softdatacable.R;

class PushTargetClickListener implements android.widget.AdapterView.OnItemClickListener
{
  PushTargetClickListener(FileManager filemanager, Dialog dialog, String path)
  {
    super();
    this.filemanager = filemanager;
    chooser = dialog;
    this.path = path;
  }

	public void onItemClick(AdapterView parent, View view, int position, long id) {
		chooser.dismiss();
		// Positions past the client list mean "all users"
		if (position >= filemanager.connectedClients.size()) {
			Toast.makeText(filemanager,
					R.string.pushToAllUsers, Toast.LENGTH_SHORT)
					.show();
			// For all users outside mode 2, command 8 is sent once per connected client id; with
			// no clients only the toast appears.
			if (filemanager.getBrowseMode() != 2) {
				for (int i = 0; i < filemanager.connectedClients.size(); i++) {
					filemanager.sendCommand(8, filemanager.connectedClients
							.get(i).getValue(), path);
				}

			} else {
				// The all-users copy passes null as its last argument, where the single-client
				// copy passes the chosen client's id.
				new FileCopyThread(
						filemanager.messageHandler,
						path,
						FileUtils.storageDir(filemanager) + "/apps/.tmp/", null)
				.start();
				// Any loading dialog still showing is closed before a new one replaces the field,
				// so the field refers only to the latest dialog.
				if (filemanager.loadingDialog != null
						&& filemanager.loadingDialog.isShowing())
					filemanager.loadingDialog.dismiss();
				filemanager.loadingDialog = null;
				filemanager.loadingDialog = ProgressDialog.show(
						filemanager,
						filemanager.getString(R.string.loadingTxt),
						"", false, true);
			}
		} else {
			Toast.makeText(
					filemanager,
					filemanager.getResources().getString(R.string.pushToUser) + " "
							+ filemanager.connectedClients.get(position).getTitle(),
											Toast.LENGTH_SHORT).show();
			if (filemanager.getBrowseMode() == 2) {
				new FileCopyThread(
						filemanager.messageHandler,
						path,
						FileUtils.storageDir(filemanager) + "/apps/.tmp/",
								filemanager.connectedClients.get(position)
								.getValue()).start();
				if (filemanager.loadingDialog != null
						&& filemanager.loadingDialog.isShowing())
					filemanager.loadingDialog.dismiss();
				filemanager.loadingDialog = null;
				filemanager.loadingDialog = ProgressDialog.show(
						filemanager,
						filemanager.getString(R.string.loadingTxt),
						"", false, true);
			} else {
				filemanager
				.sendCommand(8,
						filemanager.connectedClients
						.get(position).getValue(),
						path);
			}
		}
	}
  final FileManager filemanager;
  private final Dialog chooser;
  private final String path;
}
