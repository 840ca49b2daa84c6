/*
 * Accepts an incoming connection request. It replies to the requesting phone, then registers the
 * phone as a connected client unless its id is already listed. A newcomer is announced with a
 * status line, an optional sound and a vibration.
 */
package com.norletor.filemanager.filedialog;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Vibrator;

import com.norletor.apdatacable.ListItem;
import com.norletor.softdatacable.R;

class ConnectAcceptListener implements android.content.DialogInterface.OnClickListener
{
  ConnectAcceptListener(FileManager filemanager, String id, String name, String info)
  {
    super();
    this.filemanager = filemanager;
    phoneId = id;
    phoneName = name;
    phoneInfo = info;
  }

  public void onClick(DialogInterface dialog, int which)
  {
    dialog.dismiss();
    // The reply goes out before the duplicate check, so a phone that is already listed is still
    // answered.
    filemanager.sendReply(4, phoneId);
    boolean exist = false;
    // Clients are matched by id, which is the item's value, not by display name.
    for (ListItem connectedClient : filemanager.connectedClients)
    {
      if (connectedClient.getValue().equals(phoneId))
      {
        exist = true;
        break;
      }
    }

    if (!exist)
    {
    	ListItem connectedClient = new ListItem(phoneName, phoneId, phoneInfo);
        filemanager.connectedClients.add(connectedClient);
        filemanager.showStatus(0, 2, phoneName + " " + filemanager.getResources().getString(R.string.connectedTxt));
        filemanager.userAdapter.notifyDataSetChanged();
        // Silent mode mutes only the sound; the vibration below still fires for each new client.
        if (!filemanager.silentMode)
        {
          // The previous player is released before a new one is created, so earlier sounds don't
          // hold on to player resources.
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
  }
  final FileManager filemanager;
  private final String phoneId;
  private final String phoneInfo;
  private final String phoneName;
}
