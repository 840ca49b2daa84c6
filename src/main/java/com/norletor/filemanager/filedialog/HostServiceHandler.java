/*
 * Keeps the file manager's connected-client list in step with service messages. Message 3 adds a
 * user, 6 removes one and shows a status line, 9 and 10 mark an upload or download, 7 and 11 end a
 * transfer, and 12 hands its bundle to processUserMessage. The ListItem count holds the state that
 * UserRecordAdapter draws: 0 idle, 1 upload, 2 download. Each case that changes a row calls
 * notifyDataSetChanged on userAdapter so the list redraws.
 */
package com.norletor.filemanager.filedialog;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.norletor.apdatacable.ListItem;
import com.norletor.softdatacable.R;

import java.util.Iterator;

/**
 * Handler for the user and transfer events of A2AServerService while hosting. Every case looks up
 * users by ListItem.getValue, compared with the bundle's "meid".
 */
class HostServiceHandler extends Handler {
	final FileManager fileManager;

	HostServiceHandler(FileManager manager) {
		super();
		fileManager = manager;
	}

	@Override
	public void handleMessage(Message message) {
		int what = message.what;
		switch (what) {
		default:
			super.handleMessage(message);
			return;
		case 3:
			Bundle bundle3 = (Bundle) message.obj;
			String username = bundle3.getString("username");
			String meid = bundle3.getString("meid");
			String model = bundle3.getString("model");
			fileManager.addConnectedUser(username, meid, model);
			return;
		case 6:
			Bundle bundle2 = (Bundle) message.obj;
			String username2 = bundle2.getString("username");
			String meid2 = bundle2.getString("meid");
			// Only the first client with this meid is removed, and only then is the status line
			// shown; no match changes nothing.
			for (int j = 0; j < fileManager.connectedClients.size(); j++) {
				if (fileManager.connectedClients.get(j).getValue()
						.equals(meid2)) {
					fileManager.connectedClients.remove(j);
					fileManager.showStatus(8, 2,
							username2
									+ " "
									+ fileManager.getResources().getString(
											R.string.disconnectedTxt));
					fileManager.userAdapter.notifyDataSetChanged();
					break;
				}
			}
			return;
		case 7:
		case 11:
			// Both 7 and 11 flag the transfer as finished and reset the user to idle; only 7
			// reloads the list and plays a sound, and only 11 sends the next queued push.
			fileManager.transferFinished = true;
			Bundle bundle1 = (Bundle) message.obj;
			String meid3 = bundle1.getString("meid");
			Iterator userIterator = fileManager.connectedClients.iterator();
			while (userIterator.hasNext()) {
				ListItem listItem = (ListItem) userIterator.next();
				if (listItem.getValue().equals(meid3)) {
					listItem.setCount(0);
					fileManager.userAdapter.notifyDataSetChanged();
					break;
				}
			}

			if (message.what == 7
					&& fileManager.getBrowseMode() == 0)
				fileManager.browseTo(fileManager.listPath);
			if (message.what == 7) {
				if (!fileManager.silentMode) {
					// Releasing the old player first keeps at most one MediaPlayer alive across
					// repeated completions.
					if (fileManager.mediaPlayer != null) {
						fileManager.mediaPlayer.release();
						fileManager.mediaPlayer = null;
					}
					fileManager.mediaPlayer = MediaPlayer.create(
							fileManager.getApplicationContext(),
							R.raw.transfer_complete);
					fileManager.mediaPlayer.start();
				}
			} else if (fileManager.pushQueue != null && fileManager.pushQueue.size() > 0) {
				// The head is sent and then removed, so files go out in queue order, one per
				// message 11.
				fileManager.pushFile((FileItem) fileManager.pushQueue.get(0));
				fileManager.pushQueue.remove(0);
			}
			// Only pending copies of this same message are dropped; those for other users or files
			// are each handled.
			removeMessages(message.what, message.obj);
			return;
		case 9:
			String uploadMeid = ((Bundle) message.obj).getString("meid");
			Iterator iterator = fileManager.connectedClients.iterator();
			while (iterator.hasNext()) {
				ListItem listItem = (ListItem) iterator.next();
				if (listItem.getValue().equals(uploadMeid)) {
					listItem.setCount(1);
					fileManager.userAdapter.notifyDataSetChanged();
					break;
				}
			}
			// removeMessages matches this same bundle object, so pending state changes for other
			// clients still arrive.
			removeMessages(message.what, message.obj);
			return;
		case 10:
			String downloadMeid = ((Bundle) message.obj).getString("meid");
			Iterator iterator2 = fileManager.connectedClients.iterator();
			while (iterator2.hasNext()) {
				ListItem listItem = (ListItem) iterator2.next();
				if (listItem.getValue().equals(downloadMeid)) {
					listItem.setCount(2);
					fileManager.userAdapter.notifyDataSetChanged();
					break;
				}
			}

			removeMessages(message.what, message.obj);
			return;
		case 12:
			fileManager.processUserMessage((Bundle) message.obj);
		}
	}
}
