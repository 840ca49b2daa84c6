/*
 * Dispatches numeric message codes to the file manager on the handler's thread. The codes cover
 * connection events and upkeep of the client list, the start, progress and end of a download,
 * pushing a path to clients, opening a list item, and aborting a transfer. Payloads arrive as a
 * Bundle in msg.obj, with keys that differ per code. Most branches end with removeMessages on the
 * same code, which drops any messages of that kind still queued.
 */
package com.norletor.filemanager.filedialog;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.widget.Toast;

import com.norletor.apdatacable.FtpManager;
import com.norletor.apdatacable.ListItem;
import com.norletor.filemanager.filedialog.util.FileUtils;
import com.norletor.softdatacable.R;

class FileManagerHandler extends Handler
{
  FileManagerHandler(FileManager filemanager)
  {
    super();
    this.filemanager = filemanager;
  }

  public void handleMessage(Message msg)
  {
	  switch (msg.what)
	  {
	  case 2:
		  // While a remote connection exists but is not yet accepted, code 2 becomes a connection
		  // event instead of a login.
		  if (filemanager.remoteConnection != null && !filemanager.remoteConnection.isRemoteAccepted())
		  {
			  filemanager.onConnectionEvent(2);
		  }
		  else
		  {
			  Bundle bundle = (Bundle)msg.obj;
			  String host_ip = bundle.getString("host_ip");
			  String host_username = bundle.getString("host_username");
			  String host_password = bundle.getString("host_password");

			  // Only the host we are waiting for may log in
			  if (!filemanager.hostIp.equals(host_ip))
				  break;

			  // The old FTP manager is disconnected before the field is replaced, so its session
			  // is not left open.
			  if (filemanager.ftpManager != null)
				  filemanager.ftpManager.disconnect();

			  filemanager.ftpManager = new FtpManager(filemanager.messageHandler, filemanager.hostIp, 18888, FileUtils.storageDir(filemanager));
			  filemanager.ftpManager.login(host_username, host_password);
			  if (filemanager.ftpManager.isLoggedIn())
			  {
				  boolean exist = false;
				  // Here clients are matched by display name, and the new entry has an empty id
				  // and info, unlike entries added when a request is accepted.
				  for (ListItem connectedClient :filemanager.connectedClients)
				  {
					  if (connectedClient.getTitle().equals(filemanager.remoteName))
					  {
						  exist = true;
						  break;
					  }
				  }

				  if (!exist)
				  {
					  ListItem connectedClient = new ListItem(filemanager.remoteName, "", "");
					  filemanager.connectedClients.add(connectedClient);
					  filemanager.showStatus(0, 2, filemanager.getResources().getString(R.string.connectionSuccess) + " " + filemanager.remoteName);
					  filemanager.userAdapter.notifyDataSetChanged();

					  if (!filemanager.silentMode)
					  {
						  if (filemanager.mediaPlayer != null)
						  {
							  filemanager.mediaPlayer.release();
							  filemanager.mediaPlayer = null;
						  }
						  filemanager.mediaPlayer = MediaPlayer.create(filemanager.getApplicationContext(), R.raw.conn_accept);
						  filemanager.mediaPlayer.start();
					  }
					  ((Vibrator)filemanager.getSystemService(filemanager.VIBRATOR_SERVICE)).vibrate(500L);
				  }
			  } else
			  {
				  // A failed login is reported as connection event 6.
				  filemanager.onConnectionEvent(6);
			  }
		  }
		  this.removeMessages(msg.what);
		  break;
	  case 8:
		  Bundle bundle = (Bundle)msg.obj;
		  String path = bundle.getString("down_path");
		  boolean isDir = bundle.getBoolean("down_dir", false);

		  // A missing path skips the download; isDir defaults to false when its key is absent.
		  if (path != null)
		  {
			  filemanager.ftpManager.download(path, isDir);
			  filemanager.showTransferDialog(2);
		  }
		  this.removeMessages(msg.what);
		  break;


	  case 3:
		  filemanager.onConnectionEvent(3);
		  // Only the first client whose title matches the remote name is removed, and the status
		  // line changes only if one was found.
		  for (int i=0; i < filemanager.connectedClients.size() ; i++)
		  {
			  if (filemanager.connectedClients.get(i).getTitle().equals(filemanager.remoteName))
			  {
				  filemanager.connectedClients.remove(i);
				  filemanager.showStatus(8, 2, filemanager.remoteName + " " + filemanager.getResources().getString(R.string.disconnectedTxt));
				  filemanager.userAdapter.notifyDataSetChanged();
				  break;
			  }
		  }
		  this.removeMessages(msg.what);
		  return;
	  case 4:
		  return;
	  case 5:
		  // arg1 is a list position; a position past the current items is ignored so it cannot
		  // index beyond the list.
		  if (msg.arg1 < filemanager.getFileItems().size())
			  filemanager.openItem(filemanager.getFileItems().get(msg.arg1));
		  this.removeMessages(msg.what);
	  	  break;
	  case 10:
		  Bundle bundle6 = (Bundle)msg.obj;
		  String filename = bundle6.getString("filename");
		  long totalSize = bundle6.getLong("size");
		  filemanager.onTransferStart(filename, totalSize);
		  this.removeMessages(msg.what);
		  break;

	  case 7:
		  Bundle bundle4 = (Bundle)msg.obj;
		  // Removing pending code-7 messages after each update discards progress values queued
		  // behind this one.
		  long size = bundle4.getLong("progress");
		  filemanager.updateProgress(size);
		  this.removeMessages(msg.what);
		  return;

	  case 9:
		  Bundle bundle5 = (Bundle)msg.obj;
		  String downloadPath = bundle5.getString("downloadPath");
		  boolean downloadFlag = bundle5.getBoolean("downloadFlag");
		  boolean status = bundle5.getBoolean("status");
		  filemanager.onDownloadFinished(downloadPath, status, downloadFlag);
		  this.removeMessages(msg.what);
		  break;
	  case 11:
		  filemanager.showStatus(17, 0, "");
		  // Clearing hotspotStarting makes the network receiver ignore later tether-state
		  // broadcasts.
		  filemanager.hotspotStarting = false;
		  this.removeMessages(msg.what);
		  return;
	  case 12:
		  Toast.makeText(filemanager, R.string.transferFailed, Toast.LENGTH_SHORT).show();
		  this.removeMessages(msg.what);
		  return;
	  case 14:
		  // Abort failures are only logged.
		  try {
			  if (filemanager.ftpManager != null)
				  filemanager.ftpManager.abortTransfer();
		  } catch (Exception e) {
			  e.printStackTrace();
		  }
		  break;
	  case 13:
		  // Any loading dialog that is showing is closed before the push; errors from dismiss are
		  // swallowed.
		  if (filemanager.loadingDialog != null && filemanager.loadingDialog.isShowing())
			  try {
				  filemanager.loadingDialog.dismiss();
				  filemanager.loadingDialog = null;
			  } catch (Exception e) { ;}


		  Bundle bundle7 = (Bundle)msg.obj;
		  String pushUser = bundle7.getString("meid");
		  String pushPath = bundle7.getString("path");
		  if (pushPath != null)
		  {
			  // With a target id the path goes to that one client; without one it goes to every
			  // connected client's id. A null path sends nothing.
			  if (pushUser != null)
			  {
				  filemanager.sendCommand(8, pushUser, pushPath);
				  break;
			  } else
			  {
				  // No target given: push to every connected client
				  for (int i=0 ; i<filemanager.connectedClients.size(); i++)
				  {
					  filemanager.sendCommand(8, filemanager.connectedClients.get(i).getValue(), pushPath);
				  }
			  }
		  }

		  break;
	  case 1:
		  this.removeMessages(msg.what);
		  // Code 1 clears its queue before acting, and it matters only while a connection is
		  // waiting for acceptance.
		  if (filemanager.remoteConnection != null && !filemanager.remoteConnection.isRemoteAccepted())
			  filemanager.onConnectionEvent(1);
		  break;
	  default:
		  this.removeMessages(msg.what);
	  }
  }
  final FileManager filemanager;
}
