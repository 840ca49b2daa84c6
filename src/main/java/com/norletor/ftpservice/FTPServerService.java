/*
 * Runs an FTP server inside an Android service. onStart starts one static server thread; its run
 * loads preferences, binds the listen socket, takes the wifi lock (and the wake lock if set),
 * shows an ongoing notification, then accepts clients until stopRequested, giving each a
 * SessionThread kept in sessionThreads. onDestroy undoes this: it sets the flag, closes the socket
 * to break accept, joins the thread, closes every session and drops locks and notification.
 * Sessions report transfer progress through the SyncPCReceiver methods, which forward bundles to
 * UiUpdater.
 */
package com.norletor.ftpservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.norletor.softdatacable.R;
import com.norletor.softdatacable.SettingsPreference;
import com.norletor.softdatacable.SoftDataCableMain;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The FTP server of the "Sync with PC" tab: listens on the configured port and
 * runs a SessionThread per client, rooted at the external storage.
 */
public class FTPServerService extends Service implements Runnable, SessionThread.SyncPCReceiver {
	protected static MyLog staticLog = new MyLog(FTPServerService.class.getName());
	/**
	 * Static, so isRunning and a later onStart see it across service instances; null means no
	 * server.
	 */
	protected static Thread serverThread = null;
	protected boolean stopRequested = false;
	protected ServerSocket listenSocket;
	protected MyLog myLog = new MyLog(getClass().getName());

	public static final int DEFAULT_PORT = 8888;
	protected static int port = DEFAULT_PORT;
	// read by FtpCmd at PASS
	static boolean securityOn = false;
	static String username = "";
	static String password = "";
	protected static String hotspotIp = null;

	private boolean keepAwake = false;
	private boolean hideNotificationIcon = false;
	private NotificationManager notificationManager = null;
	protected PowerManager.WakeLock wakeLock = null;
	protected WifiManager.WifiLock wifiLock = null;
	private List sessionThreads = new ArrayList();

	/**
	 * Returns true whenever a thread object exists, even one no longer alive; that case is only
	 * logged.
	 */
	public static boolean isRunning() {
		if (serverThread == null) {
			staticLog.l(Log.DEBUG, "Server is not running (null serverThread)");
			return false;
		}
		if (!serverThread.isAlive()) {
			staticLog.l(Log.DEBUG, "serverThread non-null but !isAlive()");
		}
		return true;
	}

	public static int getPort() {
		return port;
	}

	public static String getHotspotIp() {
		return hotspotIp;
	}

	public static void setHotspotIp(String ip) {
		hotspotIp = ip;
	}

	/**
	 * The wifi address of this phone, null when wifi is off or has no address.
	 */
	public static InetAddress getWifiIp() {
		Context context = Globals.getContext();
		if (context == null) {
			return null;
		}
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (!wifiManager.isWifiEnabled()) {
			return null;
		}
		// getIpAddress gives 0 when there is no address, so 0 maps to null rather than 0.0.0.0.
		int ipAsInt = wifiManager.getConnectionInfo().getIpAddress();
		if (ipAsInt == 0) {
			return null;
		}
		return Util.intToInet(ipAsInt);
	}

	public static void writeMonitor(boolean incoming, String line) {
		staticLog.l(Log.DEBUG, (incoming ? "<- " : "-> ") + line);
	}

	void loadSettings() {
		SharedPreferences settings = getSharedPreferences(Defaults.getSettingsName(),
				Defaults.getSettingsMode());
		port = settings.getInt("pref_defaultPort", DEFAULT_PORT);
		// Ports at or below 1024 and above 65535 fall back to 8888; a stored 80 becomes 8888,
		// while 2121 is kept.
		if (port <= 1024 || port > 65535) {
			port = DEFAULT_PORT;
		}
		securityOn = settings.getBoolean("SecurityOnPref", false);
		username = settings.getString("UserNamePref", "");
		password = settings.getString("PasswordPref", "");
		keepAwake = settings.getBoolean(SettingsPreference.keepPhoneAwakePrefKey, false);
		hideNotificationIcon = settings.getBoolean(SettingsPreference.notificationIconPrefKey, false);
	}

	/**
	 * No binding: the service is only started and stopped.
	 */
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onCreate() {
		// Globals' context is filled only when nothing set it first; getWifiIp reads it later.
		if (Globals.getContext() == null) {
			Context context = getApplicationContext();
			if (context != null) {
				Globals.setContext(context);
			}
		}
	}

	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		stopRequested = false;

		// Waits for an earlier server thread to clear serverThread: ten tries with a one-second
		// sleep each, about ten seconds, then the eleventh pass gives up without making a thread.
		int tries = 10;
		while (serverThread != null) {
			myLog.l(Log.WARN, "Won't start, server thread exists");
			if (tries > 0) {
				--tries;
			} else {
				myLog.l(Log.ERROR, "Server thread already exists");
				return;
			}
			Util.sleepIgnoreInterupt(1000);
		}
		myLog.l(Log.DEBUG, "Creating server thread");
		serverThread = new Thread(this);
		serverThread.start();
	}

	public void onDestroy() {
		myLog.l(Log.INFO, "onDestroy() Stopping server");
		stopRequested = true;
		try {
			// Closing listenSocket makes the blocked accept throw; with stopRequested set, that
			// error is not logged and the loop ends.
			if (listenSocket != null) {
				listenSocket.close();
			}
		} catch (IOException e) {
		}
		if (serverThread != null) {
			serverThread.interrupt();
			try {
				// Waits at most ten seconds; a thread still alive after that is only logged and
				// teardown goes on.
				serverThread.join(10 * 1000);
			} catch (InterruptedException e) {
			}
			if (serverThread.isAlive()) {
				myLog.l(Log.WARN, "Server thread failed to exit");
			}
		}
		terminateAllSessions();
		// Cleared after the join, so isRunning reports false and a later onStart need not wait.
		serverThread = null;
		clearNotification();
		releaseWakeLock();
		releaseWifiLock();
		UiUpdater.updateClients();
		myLog.d("FTPServerService.onDestroy() finished");
	}

	public void run() {
		myLog.l(Log.DEBUG, "Server thread running");
		loadSettings();
		// set before any session exists: a session reads it when it is made
		Globals.setChrootDir(Environment.getExternalStorageDirectory());
		try {
			listenSocket = new ServerSocket();
			// setReuseAddress only takes effect before bind, letting a restart rebind a port still
			// in TIME_WAIT.
			listenSocket.setReuseAddress(true);
			listenSocket.bind(new InetSocketAddress(port));
		} catch (IOException e) {
			myLog.l(Log.WARN, "Error opening port " + port + ", check your network connection.");
			// On bind failure the thread clears serverThread itself and stops the service before
			// any lock or notification is taken.
			serverThread = null;
			stopSelf();
			UiUpdater.updateClients();
			return;
		}
		// Locks and notification are taken only once the port is bound.
		acquireWifiLock();
		if (keepAwake) {
			acquireWakeLock();
		}
		showNotification();
		UiUpdater.updateClients();
		myLog.l(Log.INFO, "FTPServerService ready on port " + port);

		while (!stopRequested) {
			try {
				Socket clientSocket = listenSocket.accept();
				myLog.l(Log.INFO, "New connection from " + clientSocket.getInetAddress());
				SessionThread session = new SessionThread(clientSocket,
						new NormalDataSocketFactory(), SessionThread.Source.LOCAL, this);
				session.start();
				// Registered after start, so a session that ends at once is reaped on the next
				// registration.
				registerSessionThread(session);
			} catch (IOException e) {
				// An accept error caused by stopping is expected and silent; other errors are
				// logged and the loop continues.
				if (!stopRequested) {
					myLog.l(Log.WARN, "Error accepting connection");
				}
			}
		}
		myLog.l(Log.DEBUG, "Exiting cleanly, returning from run()");
	}

	/** Keeps the new session and reaps the finished ones. */
	private void registerSessionThread(SessionThread newSession) {
		// Synchronized on the service, as terminateAllSessions is, so reaping and teardown never
		// touch the list together.
		synchronized (this) {
			List toBeRemoved = new ArrayList();
			Iterator iter = sessionThreads.iterator();
			while (iter.hasNext()) {
				SessionThread session = (SessionThread) iter.next();
				if (!session.isAlive()) {
					myLog.l(Log.DEBUG, "Cleaning up finished session...");
					try {
						// join returns at once for a dead thread; if it is interrupted, the
						// session stays listed and is tried again next time.
						session.join();
						toBeRemoved.add(session);
						session.closeDataSocket();
						session.closeSocket();
					} catch (InterruptedException e) {
						myLog.l(Log.DEBUG, "Interrupted while joining");
					}
				}
			}
			// Removed after iterating, since removing from the list inside the loop would throw
			// ConcurrentModificationException.
			sessionThreads.removeAll(toBeRemoved);
			sessionThreads.add(newSession);
		}
		myLog.d("Registered session thread");
	}

	private void terminateAllSessions() {
		synchronized (this) {
			myLog.i("Terminating " + sessionThreads.size() + " session thread(s)");
			Iterator iter = sessionThreads.iterator();
			while (iter.hasNext()) {
				SessionThread session = (SessionThread) iter.next();
				session.closeDataSocket();
				session.closeSocket();
			}
			sessionThreads.clear();
		}
	}

	private void acquireWakeLock() {
		// Made once and not reference counted, so any number of acquires needs just one release.
		if (wakeLock == null) {
			PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "SoftDataCable");
			wakeLock.setReferenceCounted(false);
		}
		myLog.d("Acquiring wake lock");
		wakeLock.acquire();
	}

	private void releaseWakeLock() {
		if (wakeLock != null) {
			myLog.d("Releasing wake lock");
			wakeLock.release();
			wakeLock = null;
		}
	}

	private void acquireWifiLock() {
		myLog.d("Taking wifi lock");
		// Same pattern as the wake lock: made once, not counted, dropped in releaseWifiLock.
		if (wifiLock == null) {
			WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			wifiLock = wm.createWifiLock("SoftDataCable");
			wifiLock.setReferenceCounted(false);
		}
		wifiLock.acquire();
	}

	private void releaseWifiLock() {
		if (wifiLock != null) {
			myLog.d("Releasing wifi lock");
			wifiLock.release();
			wifiLock = null;
		}
	}

	private void showNotification() {
		// With the icon hidden, notificationManager stays null and clearNotification fetches it
		// itself.
		if (hideNotificationIcon) {
			return;
		}
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		String tickerText = getString(R.string.notify_ftp_running);
		Notification notification = new Notification(R.drawable.notification_icon, tickerText,
				System.currentTimeMillis());
		Intent notificationIntent = new Intent(getApplicationContext(), SoftDataCableMain.class);
		notificationIntent.putExtra("NotificationType", 1);
		PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0,
				notificationIntent, 0);
		notification.setLatestEventInfo(getApplicationContext(), getString(R.string.notify_ftp_title),
				getString(R.string.notify_ftp_text), contentIntent);
		// FLAG_ONGOING_EVENT keeps the notification from being cleared by the user while the
		// server runs.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notificationManager.notify(1, notification);
		myLog.d("Notification setup done");
	}

	private void clearNotification() {
		if (notificationManager == null) {
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		}
		// Cancelling id 1 also works when no notification was posted.
		notificationManager.cancel(1);
		myLog.d("Cleared notification");
	}

	/** The push_* keys of a transfer's progress, as the file manager reads them. */
	public static Bundle progressBundle(String name, long progress, long max, boolean done,
			String error, String speed) {
		// Both progress callbacks build their bundle here, so sends and receives carry the same
		// six keys.
		Bundle b = new Bundle();
		b.putString("push_filename", name);
		b.putLong("push_progress", progress);
		b.putLong("push_maxLength", max);
		b.putBoolean("push_complete", done);
		b.putString("push_error", error);
		b.putString("push_speed", speed);
		return b;
	}

	/**
	 * sessionId is not used; sends go to UiUpdater as message 60, receives below as 70.
	 */
	public void updSendProgress(int sessionId, String name, long progress, long max,
			boolean done, String error, String speed) {
		UiUpdater.sendMessage(60, progressBundle(name, progress, max, done, error, speed));
	}

	public void updReceiveProgress(int sessionId, String name, long progress, long max,
			boolean done, String error, String speed) {
		UiUpdater.sendMessage(70, progressBundle(name, progress, max, done, error, speed));
	}
}
