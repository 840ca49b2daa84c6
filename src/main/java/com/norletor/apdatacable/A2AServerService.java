/*
 * Runs a background server that lets another device find this one, connect to it and exchange
 * files. onStart spawns one server thread whose run() loads settings and binds three sockets: TCP
 * on listenPort, TCP on 18988 and UDP on 18001. It then takes Wi-Fi and wake locks, shows an
 * ongoing notification, and once a second restarts any dead listener thread and prunes finished
 * sessions. SessionThreads call back through the A2AReceiver methods to add command and data
 * sessions to the shared sessions list, which is guarded by synchronizing on the service. Each
 * bound UI client's Messenger in clients is sent numbered Message codes. Connection details sit in
 * static fields so other code can read them without an instance.
 */
package com.norletor.apdatacable;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;

import com.norletor.ftpservice.Defaults;
import com.norletor.ftpservice.FTPServerService;
import com.norletor.ftpservice.Globals;
import com.norletor.ftpservice.MyLog;
import com.norletor.ftpservice.SessionThread;
import com.norletor.ftpservice.Util;
import com.norletor.softdatacable.R;
import com.norletor.softdatacable.SettingsPreference;
import com.norletor.softdatacable.SoftDataCableMain;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Acts both as the Android Service and as the Runnable for its own server thread, so the fields
 * below are shared between the main thread, the server thread and listener threads.
 */
public class A2AServerService extends Service implements SessionThread.A2AReceiver, Runnable {
	protected static MyLog staticLog = new MyLog(A2AServerService.class.getName());
	protected ServerSocket a2aCmdSocket;
	protected ServerSocket listenSocket;
	protected DatagramSocket multicastListenSocket;
	/**
	 * Set by onDestroy to end the supervisor loop in run(); onStart and the end of run() put it
	 * back to false.
	 */
	protected boolean stopRequested = false;
	protected MyLog log = new MyLog(getClass().getName());
	public PowerManager.WakeLock wakeLock;
	/**
	 * Reset to 18888 by every loadSettings call, so a port bumped after a bind failure does not
	 * carry over to the next start.
	 */
	protected static int listenPort;

	protected static String username;
	protected static String model;
	protected static String deviceId = null;
	protected static String localIp = null;
	protected static String networkName = null;
	protected static String hotspotSsid = null;
	protected static String hotspotPassword = null;
	protected static List sessionHistory = new ArrayList();
	protected static List fileQueue = new ArrayList();

	private static SharedPreferences prefs = null;
	private TcpListenerThread a2aCmdListener;
	private Boolean hideNotificationIcon = false;
	private NotificationManager notificationManager = null;
	private TcpListenerThread wifiListener = null;
	private UdpListenerThread multicastListener = null;
	/**
	 * Holds SessionInfo entries, one per peer command connection with an optional data thread
	 * attached later; every iteration and change of it below happens inside synchronized(this).
	 */
	private List sessions = new ArrayList();
	/**
	 * Messengers of bound UI clients; an entry is dropped as soon as sending to it fails.
	 */
	ArrayList clients = new ArrayList();
	/**
	 * Static so isRunning can check it without an instance; onStart refuses to start a second
	 * thread while it is non-null, and only onDestroy clears it.
	 */
	protected static Thread serverThread = null;
	protected static WifiManager.WifiLock wifiLock = null;
	protected static int logLevel = Defaults.getUiLogLevel();

	public static void setListenPort(int listenPort) {
		A2AServerService.listenPort = listenPort;
	}

	/**
	 * Sends the same Message to each client in order. On RemoteException the client is removed and
	 * i is decremented so the entry shifted into its slot is not skipped. For example, with
	 * clients A, B and C, a failure on B at i=1 removes B, and i goes back to 0 then forward to 1,
	 * which is now C.
	 */
	private void sendMessage(int what, String username, String meid) {
		Message msg = new Message();
		msg.what = what;
		Bundle b = new Bundle();
		b.putString("username", username);
		b.putString("meid", meid);
		msg.obj = b;
		for (int i = 0; i < clients.size(); i++) {
			Messenger messenger = (Messenger) clients.get(i);
			try {
				messenger.send(msg);
			} catch (RemoteException e) {
				clients.remove(i--);
			}
		}
	}

	/**
	 * Same broadcast as above, with the peer's model added to the bundle; it is used only when a
	 * new command session registers.
	 */
	private void sendMessage(int what, String username, String meid, String model) {
		Message msg = new Message();
		msg.what = what;
		Bundle b = new Bundle();
		b.putString("username", username);
		b.putString("meid", meid);
		b.putString("model", model);
		msg.obj = b;
		for (int i = 0; i < clients.size(); i++) {
			Messenger messenger = (Messenger) clients.get(i);
			try {
				messenger.send(msg);
			} catch (RemoteException e) {
				clients.remove(i--);
			}
		}
	}

	/**
	 * Returns true whenever serverThread is non-null, even if that thread has already died; the
	 * alive check only changes the log line.
	 */
	public static boolean isRunning() {
		boolean result = false;
		if (serverThread == null) {
			staticLog.l(Log.DEBUG, "A2AServer is not running (null serverThread)");
		}
		else {
			if (!serverThread.isAlive()) {
				staticLog.l(Log.DEBUG, "A2AServerThread non-null but !isAlive()");
			}
			else {
				staticLog.l(Log.DEBUG, "A2AServer is alive");
			}
			result = true;
		}
		return result;
	}

	/**
	 * The Messenger whose binder onBind hands out, so client requests are handled by
	 * ServiceMessageHandler with a reference back to this service.
	 */
	private final Messenger messenger = new Messenger(new ServiceMessageHandler(this));

	public static void setHostIp(String localIp) {
		A2AServerService.localIp = localIp;
	}

	public static void setDeviceName(String deviceId) {
		A2AServerService.deviceId = deviceId;
	}

	/**
	 * Returns the username read by loadSettings; it is null before the first run or when no name
	 * is saved.
	 */
	public static String getReplyId() {
		return username;
	}

	public static void setInterfaceName(String networkName) {
		A2AServerService.networkName = networkName;
	}

	public static String getDeviceName() {
		return deviceId;
	}

	public static String getNetworkName() {
		return networkName;
	}

	public static void setHotspotSsid(String hotspotSsid) {
		A2AServerService.hotspotSsid = hotspotSsid;
	}

	public static String getReplyName() {
		return model;
	}

	public static void setHotspotPassword(String hotspotPassword) {
		A2AServerService.hotspotPassword = hotspotPassword;
	}

	public static String getHotspotSsid() {
		return hotspotSsid;
	}

	public static String getHotspotPassword() {
		return hotspotPassword;
	}

	public static String getHostAddress() {
		return localIp;
	}

	/**
	 * Port as text, e.g. "18888" after loadSettings, or "0" if no settings have been loaded yet.
	 */
	public static String getReplyPort() {
		return String.valueOf(listenPort);
	}

	/**
	 * Reads from a separate preferences file rather than the main settings file; it returns null
	 * if dp_ssid was never stored, and it needs Globals to hold a context, which onCreate
	 * provides.
	 */
	public static String getSsid() {
		return Globals.getContext().getSharedPreferences("DMfileManager", 0).getString("dp_ssid", null);
	}

	/**
	 * Succeeds only when three things hold: a username is saved, setDeviceName has been called
	 * beforehand, and "/" is a directory. Otherwise run() shuts the service down.
	 */
	private boolean loadSettings() {
		boolean result = false;
		listenPort = 18888;
		prefs = getSharedPreferences(Defaults.getSettingsName(), Defaults.getSettingsMode());
		username = prefs.getString("directpush_username", null);
		if (username != null) {
			model = Build.MODEL;
			if (model == null) {
				model = Globals.getContext().getResources().getString(R.string.unknownDevice);
			}
			if (deviceId != null) {
				hideNotificationIcon = prefs.getBoolean(SettingsPreference.notificationIconPrefKey, false);
				File chrootDir = new File("/");
				if (chrootDir.isDirectory()) {
					Globals.setChrootDir(chrootDir);
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Finds entries whose command thread is missing or finished, or whose data thread is finished.
	 * It joins those threads and closes their sockets, then removes the entries and sends code 6
	 * for each one. Entries with a null meid are never examined here.
	 */
	private void cleanupSessions() {
		synchronized (this) {
			List oldSessions = new ArrayList();
			Iterator iter = sessions.iterator();

			while (iter.hasNext()) {
				SessionInfo info = (SessionInfo) iter.next();
				if (info.getMeid() != null) {
					SessionThread session = info.getCmdSession();
					if (session == null) {
						oldSessions.add(info);
						// An entry with no command thread is queued for removal without its data
						// thread being checked or closed.
						continue;
					} else {
						if (!session.isAlive()) {
							log.l(Log.DEBUG, "Cleaning up finished session - " + info.getMeid());
							try {
								// The thread is already dead, so join returns at once; it is
								// called only to be sure the thread is finished before its sockets
								// are closed.
								session.join();
								log.l(Log.DEBUG, "Thread joined");
								oldSessions.add(info);
								session.closeDataSocket();
								session.closeSocket();
							} catch (InterruptedException ex) {
								log.l(Log.DEBUG, "Interrupted while joining");
							}
						}
					}

					session = info.getDataSession();
					if ((session != null) && (!session.isAlive())) {
						log.l(Log.DEBUG, "Cleaning up finished session - " + info.getMeid());
						try {
							session.join();
							log.l(Log.DEBUG, "Thread joined");
							oldSessions.add(info);
							session.closeDataSocket();
							session.closeSocket();
						} catch (InterruptedException ex) {
							log.l(Log.DEBUG, "Interrupted while joining");
						}
					}
				}
			}
			// Removal happens in a second pass because removing from sessions during the first
			// iteration would break that iterator.
			iter = oldSessions.iterator();
			while (iter.hasNext()) {
				SessionInfo info = (SessionInfo) iter.next();
				sendMessage(6, info.getUsername(), info.getMeid());
				sessions.remove(info);
			}
		}
	}

	/**
	 * Closes every session's sockets so their threads fail out of blocking I/O; entries are left
	 * in the list and nothing is joined.
	 */
	private void terminateSessions() {
		log.i("Terminating " + sessions.size() + " session thread(s)");
		synchronized (this) {
			Iterator iter = sessions.iterator();
			while (iter.hasNext()) {
				SessionInfo info = (SessionInfo) iter.next();
				if (info.getDataSession() != null) {
					info.getDataSession().closeDataSocket();
					info.getDataSession().closeSocket();
				}
				if (info.getCmdSession() != null)
					info.getCmdSession().closeSocket();
			}
		}
	}

	/**
	 * The lock is created once and is not reference counted, so repeated acquires are undone by a
	 * single release. FULL_WAKE_LOCK keeps the screen and CPU awake while the server runs.
	 */
	private void acquireWakeLock() {
		if (wakeLock == null) {
			PowerManager powerManager;
			powerManager = (PowerManager) getSystemService(POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "DirectPush");
			wakeLock.setReferenceCounted(false);
		}
		log.d("Acquiring wake lock");
		wakeLock.acquire();
	}

	/**
	 * Nulling the field makes the next acquire build a fresh lock; a second call, as when both
	 * run() and shutdown() release, only logs.
	 */
	private void releaseWakeLock() {
		log.d("Releasing wake lock");
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
			log.d("Finished releasing wake lock");
		} else {
			log.i("Couldn't release null wake lock");
		}
	}

	/**
	 * Static, so onDestroy on the main thread can release the same lock the server thread took.
	 */
	private void acquireWifiLock() {
		log.d("Taking wifi lock");
		if (wifiLock == null) {
			WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
			wifiLock = wm.createWifiLock("SoftDataCable");
			wifiLock.setReferenceCounted(false);
		}
		wifiLock.acquire();
	}

	private void releaseWifiLock() {
		log.d("Releasing wifi lock");
		if (wifiLock != null) {
			wifiLock.release();
			wifiLock = null;
		}
	}

	/**
	 * Skipped when the user hid the icon (read in loadSettings). The notification uses id 1 and
	 * FLAG_ONGOING_EVENT so it cannot be swiped away, and tapping it opens SoftDataCableMain with
	 * NotificationType 2.
	 */
	private void showNotification() {
		if (!hideNotificationIcon) {
			notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			int icon;
			icon = R.drawable.notification_icon;
			int notificationId = 1;
			String tickerText = getString(R.string.notify_dp_running);
			long when = System.currentTimeMillis();
			Notification notification = new Notification(icon, tickerText, when);
			String contentTitle = getString(R.string.notify_dp_title);
			String contentText = getString(R.string.notify_dp_text);

			Intent notificationIntent = new Intent(getApplicationContext(), SoftDataCableMain.class);
			notificationIntent.putExtra("NotificationType", 2);
			PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);

			notification.setLatestEventInfo(getApplicationContext(), contentTitle, contentText, contentIntent);
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			notificationManager.notify(notificationId, notification);
			log.d("Notication setup done");
		}
	}

	/**
	 * cancelAll removes every notification this app posted, not only id 1; any exception is
	 * swallowed so shutdown and onDestroy carry on.
	 */
	private void clearNotification() {
		try {
			if (notificationManager == null) {
				notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			}
			notificationManager.cancelAll();
			log.d("Cleared notification");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// msgType 4 accepts the peer and sends it the hotspot credentials, 5 rejects it
	public void notifyDevice(int msgType, String meid) {
		// Finds the first entry with this meid under the lock, then writes to its command thread
		// outside it. Accepting sends "9999:<ssid>:<password>" plus CRLF and marks the entry
		// accepted, which isAllowedAddress, setDataPath and cancelTransfer require. An unknown
		// meid or any other msgType changes nothing.
		SessionInfo session = null;
		synchronized (this) {
			Iterator iterator = sessions.iterator();
			while (iterator.hasNext()) {
				SessionInfo info = (SessionInfo) iterator.next();
				if (info.getMeid().equals(meid)) {
					session = info;
					break;
				}
			}
		}
		if (session != null) {
			SessionThread thread = session.getCmdSession();
			if (msgType == 4) {
				thread.writeString("9999:" + getHotspotSsid() + ":" + getHotspotPassword() + "\r\n");
				session.setAccepted(true);
			} else {
				if (msgType == 5) {
					thread.writeString("7777 reject\r\n");
					thread.quit();
					session.setAccepted(false);
				}
			}
		}
	}

	/**
	 * Writes the cancel command to every accepted entry with a matching meid that still has a
	 * command thread; the loop does not stop at the first match.
	 */
	public void cancelTransfer(String meid) {
		synchronized (this) {
			Iterator iterator = sessions.iterator();
			while (iterator.hasNext()) {
				SessionInfo info = (SessionInfo) iterator.next();
				if (info.getMeid().equals(meid)) {
					if (info.getCmdSession() != null) {
						if (info.isAccepted()) {
							SessionThread thread = info.getCmdSession();
							String command = "5566:meid\r\n";
							thread.writeString(command);
						}
					}
				}
			}
		}
	}

	/**
	 * Attaches a newly connected data thread to the first entry whose remote name matches; if none
	 * matches, the thread is not tracked and cleanupSessions will never join it.
	 */
	public void registerSession(String remoteName, SessionThread sessionThread) {
		synchronized (this) {
			Iterator iterator = sessions.iterator();
			while (iterator.hasNext()) {
				SessionInfo info = (SessionInfo) iterator.next();
				if (info.getRemoteName().equals(remoteName)) {
					info.setDataSession(sessionThread);
					break;
				}
			}
		}
	}

	/**
	 * Tells an accepted peer which path to fetch, tagging it as dir or file. For a regular file
	 * "/sdcard/a.jpg" the command is "5555:/sdcard/a.jpg:file\r\n". A path that does not exist
	 * breaks out of the search without sending anything.
	 */
	public void setDataPath(String meid, String fileName) {
		synchronized (this) {
			Iterator iterator = sessions.iterator();
			while (iterator.hasNext()) {
				SessionInfo info = (SessionInfo) iterator.next();
				if (info.getMeid().equals(meid)) {
					if (info.getCmdSession() != null) {
						if (info.isAccepted()) {
							String command = null;
							File file = new File(fileName);
							if (!file.exists()) {
								break;
							}
							if (file.isDirectory()) {
								command = "5555:" + fileName + ":dir\r\n";
							} else {
								command = "5555:" + fileName + ":file\r\n";
							}
							SessionThread thread = info.getCmdSession();
							thread.writeString(command);
						}
					}
				}
			}
		}
	}

	/**
	 * First drops entries whose data thread has died, checking data threads only. It then appends
	 * a new entry holding the command thread with no data thread yet and announces it with code 3.
	 * A repeated meid adds a second entry, and notifyDevice acts on the first match.
	 */
	public void registerCommandSession(String username, String meid, String model, String remoteName, SessionThread sessionThread) {
		synchronized (this) {
			List oldSessions = new ArrayList();

			Iterator iter = sessions.iterator();
			while (iter.hasNext()) {
				SessionInfo info = (SessionInfo) iter.next();
				SessionThread session = info.getDataSession();
				if ((session != null) && (!session.isAlive())) {
					log.l(Log.DEBUG, "Cleaning up finished session...");
					try {
						session.join();
						log.l(Log.DEBUG, "Thread joined");
						oldSessions.add(info);
						session.closeSocket();
					} catch (InterruptedException ex) {
						log.l(Log.DEBUG, "Interrupted while joining");
					}
				}
			}
			iter = oldSessions.iterator();
			while (iter.hasNext()) {
				SessionInfo info = (SessionInfo) iter.next();
				sessions.remove(info);
			}
			SessionInfo sessionInfo = new SessionInfo(this, username, meid, remoteName, null, sessionThread);
			sessions.add(sessionInfo);
			sendMessage(3, username, meid, model);
		}
		log.d("Registered session thread");
	}

	/**
	 * Binds all three sockets on every interface. SO_REUSEADDR is set before bind so a restart can
	 * rebind ports still in TIME_WAIT, which is why the UDP socket is created unbound with a null
	 * address. Any failure throws, and sockets already opened in this call stay open.
	 */
	void openSockets() throws IOException {
		listenSocket = null;
		listenSocket = new ServerSocket();
		listenSocket.setReuseAddress(true);
		SocketAddress sockaddr = new InetSocketAddress(listenPort);
		listenSocket.bind(sockaddr);

		a2aCmdSocket = null;
		a2aCmdSocket = new ServerSocket();
		a2aCmdSocket.setReuseAddress(true);
		sockaddr = new InetSocketAddress(18988);
		a2aCmdSocket.bind(sockaddr);

		multicastListenSocket = null;
		multicastListenSocket = new DatagramSocket(null);
		multicastListenSocket.setReuseAddress(true);
		sockaddr = new InetSocketAddress(18001);
		multicastListenSocket.bind(sockaddr);
	}

	/**
	 * stopService leads to onDestroy on the main thread; the locks and notification are also
	 * released here because run() returns right after calling this.
	 */
	public void shutdown() {
		Context context = getApplicationContext();
		Intent a2aServer = new Intent(context, A2AServerService.class);
		context.stopService(a2aServer);
		releaseWifiLock();
		releaseWakeLock();
		clearNotification();
	}

	/**
	 * True only for a remote name whose session was accepted through notifyDevice(4).
	 */
	public boolean isAllowedAddress(String remoteName) {
		synchronized (this) {
			Iterator iterator = sessions.iterator();
			while (iterator.hasNext()) {
				SessionInfo info = (SessionInfo) iterator.next();
				if (info.getRemoteName().equals(remoteName)) {
					if (info.isAccepted()) return true;
				}
			}
		}
		return false;
	}

	/**
	 * The file name travels in the meid slot of the bundle with no username; code 11 is used here
	 * and code 7 for received files.
	 */
	public void newFilePushed(String filename) {
		sendMessage(11, null, filename);
	}

	public void newFileReceived(String filename) {
		sendMessage(7, null, filename);
	}

	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	/**
	 * Fills the global context if nothing set it, since loadSettings and getSsid read resources
	 * and preferences through Globals.
	 */
	public void onCreate() {
		if (Globals.getContext() == null) {
			Context context = getApplicationContext();
			if (context != null) {
				Globals.setContext(context);
			}
		}
	}

	/**
	 * Sets the stop flag and interrupts the server thread so its one-second sleep ends and the
	 * loop sees the flag. It then waits for the thread and closes the three server sockets to
	 * unblock the listener threads. None of this runs when serverThread is null.
	 */
	public void onDestroy() {
		clearNotification();
		log.l(Log.INFO, "onDestroy() Stopping server");
		this.stopRequested = true;
		if (serverThread == null) {
			log.l(Log.WARN, "Stopping with null serverThread");
		} else {
			serverThread.interrupt();
			try {
				// Waits at most 10 * 1000 = 10000 ms.
				serverThread.join(10 * 1000);
			} catch (InterruptedException ex) {
			}
			// A thread still alive after the wait stays in serverThread, so later onStart calls
			// wait on it and then give up.
			if (serverThread.isAlive()) {
				log.l(Log.WARN, "Server thread failed to exit");
			} else {
				log.d("serverThread join()ed ok");
				serverThread = null;
			}
			try {
				if (this.listenSocket != null) {
					log.l(Log.INFO, "Closing listenSocket");
					this.listenSocket.close();
				}
				if (this.a2aCmdSocket != null) {
					log.l(Log.INFO, "Closing a2aCmdSocket");
					this.a2aCmdSocket.close();
				}
				if (this.multicastListenSocket != null) {
					log.l(Log.INFO, "Closing multicastListenSocket");
					this.multicastListenSocket.close();
				}
			} catch (IOException ex) {

			}
			// release the wifi lock
			if (wifiLock != null) {
				wifiLock.release();
				wifiLock = null;
			}
			log.d("A2AServerService.onDestroy() finished");
		}
	}

	/**
	 * Waits for an earlier server thread to be cleared by onDestroy. tries starts at 10 and drops
	 * once per second, so after ten one-second sleeps the eleventh check logs an error and returns
	 * without starting.
	 */
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		stopRequested = false;

		int tries = 10;
		while (serverThread != null) {
			log.l(Log.WARN, "Won't start, server thread exists");
			if (tries > 0) {
				--tries;
			} else {
				log.l(Log.ERROR, "Server thread already exists");
				return;
			}
			Util.sleepIgnoreInterupt(1000);
		}
		log.l(Log.DEBUG, "Creating server thread");
		serverThread = new Thread(this);
		serverThread.start();
	}

	/**
	 * Server thread body: settings, sockets, locks and notification, then the supervisor loop
	 * until stopRequested, then teardown. Any setup failure ends in shutdown().
	 */
	public void run() {
		log.l(Log.DEBUG, "Server thread running");

		if (loadSettings()) {
			// set up the listening sockets
			Boolean openSuccess = false;
			int portTryCount = 1;
			// portTryCount is 1, so there is a single attempt. On failure listenPort is bumped
			// (18888 to 18889), the loop ends and openSuccess stays false.
			for (int i = 0; i < portTryCount; ++i) {
				try {
					openSockets();
					openSuccess = true;
				} catch (IOException ex) {
					log.l(Log.WARN, "Error opening port, check your network connection.");
					ex.printStackTrace();
					setListenPort(listenPort + 1);
					openSuccess = false;
					continue;
				}
				break;
			}
			if (!openSuccess) {
				shutdown();
				return;
			}
			// grab wake and wifi locks
			acquireWifiLock();
			acquireWakeLock();

			showNotification();

			log.l(Log.INFO, "A2AServerService ready");

			// Each pass reaps any listener thread that has exited and starts a new one on the same
			// socket, so a crashed listener is back within about a second; then finished sessions
			// are pruned and the loop sleeps.
			while (!stopRequested) {
				if (wifiListener != null && !wifiListener.isAlive()) {
					log.l(Log.DEBUG, "Joining crashed wifiListener thread");
					try {
						wifiListener.join();
					} catch (InterruptedException e) {
					}
					wifiListener = null;
				}
				if (a2aCmdListener != null && !a2aCmdListener.isAlive()) {
					log.l(Log.DEBUG, "Joining crashed m_a2aCmdListener thread");
					try {
						a2aCmdListener.join();
					} catch (InterruptedException e) {
					}
					a2aCmdListener = null;
				}
				if (multicastListener != null && !multicastListener.isAlive()) {
					log.l(Log.DEBUG, "Joining crashed udpListener thread");
					try {
						multicastListener.join();
					} catch (InterruptedException e) {
					}
					multicastListener = null;
				}
				if (a2aCmdListener == null) {
					a2aCmdListener = new TcpListenerThread(a2aCmdSocket, this, 1);
					a2aCmdListener.start();
				}
				if (wifiListener == null) {
					wifiListener = new TcpListenerThread(listenSocket, this, 0);
					wifiListener.start();
				}
				if (multicastListener == null) {
					multicastListener = new UdpListenerThread(multicastListenSocket, this);
					multicastListener.start();
				}

				try {
					cleanupSessions();
					Thread.sleep(1 * 1000);
				} catch (InterruptedException e) {
					log.l(Log.DEBUG, "Thread interrupted");
				}
			}

			// Teardown after the loop: session sockets are closed first so their threads stop,
			// then the wifi and multicast listeners are closed.
			terminateSessions();

			if (wifiListener != null) {
				wifiListener.closeListener();
				wifiListener = null;
			}
			if (multicastListener != null) {
				multicastListener.closeListener();
				multicastListener = null;
			}

			stopRequested = false;

			log.l(Log.DEBUG, "Exiting cleanly, returning from run()");

			// stop our notification
			clearNotification();

			releaseWakeLock();

			releaseWifiLock();

		} else {
			shutdown();
		}
	}

	/**
	 * Sends code 12 with the progress fields plus push_sessionId. Unlike sendMessage, any
	 * Exception drops the client.
	 */
	public void updPushProgress(int sessionId, String name, long progress, long max, boolean done, String failMessage, String speed) {
		Message msg = new Message();
		msg.what = 12;
		Bundle b = FTPServerService.progressBundle(name, progress, max, done, failMessage, speed);
		b.putInt("push_sessionId", sessionId);
		msg.obj = b;
		for (int i = 0; i < clients.size(); i++) {
			Messenger messenger = (Messenger) clients.get(i);
			try {
				messenger.send(msg);
			} catch (Exception e) {
				clients.remove(i--);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Code 9 marks a push and 10 any other transfer, with the file name in the meid slot.
	 */
	public void userFileTransferStart(String fileName, boolean isPush) {
		if (isPush) {
			sendMessage(9, null, fileName);
		} else {
			sendMessage(10, null, fileName);
		}
	}
}
