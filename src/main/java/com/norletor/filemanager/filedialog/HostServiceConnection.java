/*
 * Keeps FileManager.serviceMessenger in step with the binding: it is built from the binder on
 * connect, used at once to hand the service replyMessenger, and set back to null on disconnect so
 * callers can test it.
 */
package com.norletor.filemanager.filedialog;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Connection to A2AServerService while hosting. Once bound, HostServiceHandler's Messenger is
 * registered with the service (what 1 with replyTo).
 */
class HostServiceConnection implements ServiceConnection {
	final FileManager fileManager;

	HostServiceConnection(FileManager manager) {
		super();
		fileManager = manager;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// A null binder leaves serviceMessenger unset and sends nothing.
		if (service == null)
			return;
		fileManager.serviceMessenger = new Messenger(service);
		Message message = Message.obtain(null, 1);
		message.replyTo = fileManager.replyMessenger;
		try {
			// A failed send is only logged; serviceMessenger stays set.
			fileManager.serviceMessenger.send(message);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		fileManager.serviceMessenger = null;
	}
}
