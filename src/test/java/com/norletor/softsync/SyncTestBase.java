/*
 * Sets up each AutoSync test: the cloud roots, a free port, the network state, and, on request,
 * the app's own FTP server acting as the PC. setUpBase points "baidu.pcs.root" and "onedrive.root"
 * at new folders inside a per-test TemporaryFolder, stores a free port as "pref_defaultPort", and
 * reports Wi-Fi as connected. Task helpers open and close a TaskDatabase on each call. runWorker
 * starts SyncThread on its own thread while waitFor keeps running the main looper, so work the
 * thread posts there can finish.
 */
package com.norletor.softsync;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;

import com.common.util.DeviceUtils;
import com.norletor.ftpservice.Defaults;
import com.norletor.ftpservice.FTPServerService;
import com.norletor.ftpservice.Globals;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** What the AutoSync tests share: the app's FTP server as the PC, the network, tasks, files. */
public abstract class SyncTestBase {
	@Rule
	public TemporaryFolder clouds = new TemporaryFolder();

	protected Application app;
	protected File storage;
	protected int port;
	private ServiceController<FTPServerService> server;

	@Before
	public void setUpBase() throws IOException {
		app = RuntimeEnvironment.getApplication();
		Globals.setContext(app);
		storage = Environment.getExternalStorageDirectory();
		System.setProperty("baidu.pcs.root", clouds.newFolder("baidu").getPath());
		System.setProperty("onedrive.root", clouds.newFolder("onedrive").getPath());
		// Binding to port 0 gets a port that is free right now. Closing the socket lets the FTP
		// server bind to that port.
		ServerSocket probe = new ServerSocket(0);
		port = probe.getLocalPort();
		probe.close();
		prefs().edit().putInt("pref_defaultPort", port).commit();
		network(ConnectivityManager.TYPE_WIFI);
	}

	@After
	public void tearDownBase() {
		// server is set only by startPc, so tests that never start the PC have nothing to destroy.
		if (server != null) {
			server.destroy();
		}
	}

	protected SharedPreferences prefs() {
		return app.getSharedPreferences(Defaults.getSettingsName(), Defaults.getSettingsMode());
	}

	/** Type -1 means no network. */
	protected void network(int type) {
		// A null active network stands for "no network". Any other type is reported as connected.
		NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	/** The PC side: the app's own FTP server on 127.0.0.1, serving the storage folder. */
	protected void startPc(String user, String password) throws Exception {
		// With a null user, the security settings are left as they were.
		if (user != null) {
			prefs().edit().putBoolean("SecurityOnPref", true).putString("UserNamePref", user)
					.putString("PasswordPref", password).commit();
		}
		server = Robolectric.buildService(FTPServerService.class).create().startCommand(0, 1);
		// Connects until the server accepts. Attempts i = 0 to 99 each sleep 50 ms, and the
		// assertion fails at i = 100, so the wait gives up after about 5 s.
		for (int i = 0;; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				return;
			} catch (IOException e) {
				assertTrue(i < 100);
				Thread.sleep(50);
			}
		}
	}

	/** Idles the main looper until the condition holds (at most about 30 s). */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end && !condition.call()) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// The last idle and the check run even after the loop times out, so a timeout ends as a
		// failed assertion and not as a silent return.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(condition.call());
	}

	protected int addTask(String name, int mode, String host, int port, String user,
			String password, String folders, int schedule, int wifi, int mobile) {
		TaskDatabase db = new TaskDatabase(app).open();
		db.insertTask(new SyncTask(name, mode, host, port, user, password, folders, schedule,
				wifi, mobile, 1, 0, 0, "", 0, 0));
		db.close();
		return newestTaskId();
	}

	protected int newestTaskId() {
		TaskDatabase db = new TaskDatabase(app).open();
		// Takes the first task that getTasks returns; addTask and saveTask rely on this being the
		// task just inserted. An empty list throws.
		int id = ((SyncTask) db.getTasks().get(0)).getId();
		db.close();
		return id;
	}

	protected SyncTask task(int id) {
		TaskDatabase db = new TaskDatabase(app).open();
		SyncTask task = db.getTask(id);
		db.close();
		return task;
	}

	/** Runs the worker as the scheduler does (no screen) and waits for its end. */
	protected SyncTask runWorker(int id) throws Exception {
		// A null screen and false start the worker the way the scheduler does, with no status view
		// to report to.
		final SyncThread worker = new SyncThread(app, null, id, false);
		worker.start();
		waitFor(() -> !worker.isAlive());
		return task(id);
	}

	/** The folder SyncThread names after this device. */
	protected String deviceName() {
		// Spaces become "_" and ":" is dropped. For example, model "Nexus 5" with identifier
		// "ab:cd" gives "Nexus_5_abcd".
		return (Build.MODEL + "_" + DeviceUtils.getDeviceIdentifier(app)).replace(" ", "_")
				.replace(":", "");
	}

	protected static File write(File file, String text) throws IOException {
		// Makes any missing parent folders, so callers can write nested paths like
		// "DCIM/sub/b.txt" directly.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return file;
	}

	protected static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}
}
