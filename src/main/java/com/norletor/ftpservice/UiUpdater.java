/*
 * Keeps a shared list of Handlers and broadcasts messages to them. Registering ignores duplicates,
 * and every access locks the list, so registering, removing and sending can happen on different
 * threads. updateClients sends what 0 with no object.
 */
package com.norletor.ftpservice;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

public class UiUpdater {
	protected static List clients = new ArrayList();

	public static void registerClient(Handler client) {
		synchronized (clients) {
			if (!clients.contains(client)) {
				clients.add(client);
			}
		}
	}

	public static void unregisterClient(Handler client) {
		synchronized (clients) {
			clients.remove(client);
		}
	}

	public static void updateClients() {
		sendMessage(0, null);
	}

	public static void sendMessage(int what, Object obj) {
		synchronized (clients) {
			for (int i = 0; i < clients.size(); i++) {
				Handler client = (Handler) clients.get(i);
				// Each handler gets its own Message from obtain, because a single Message can be
				// sent only once.
				Message.obtain(client, what, obj).sendToTarget();
			}
		}
	}
}
