/*
 * Runs the FTP server service on a free local port and drives it with an Apache Commons Net
 * FTPClient. The tests check login rules, command replies, confinement to external storage,
 * passive transfers, the LIST format, the notification and the port setting. uiClient collects the
 * status messages the service sends to registered UI clients on the main looper. last() idles that
 * looper and then picks the newest message of a kind. Tests keep their service controller so
 * tearDown can destroy it and free the port.
 */
package com.norletor.ftpservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** The FTP server of "Sync with PC", driven by a PC-like client on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class FTPServerServiceTest {
	/**
	 * Set when the service is started; tearDown destroys it when non-null, and a test that
	 * destroys it itself sets it back to null so it is not destroyed twice.
	 */
	private ServiceController<FTPServerService> controller;
	private final List<Message> uiMessages = new ArrayList<Message>();
	private final Handler uiClient = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			// Message.obtain copies the message, because the looper recycles the original once
			// handleMessage returns.
			uiMessages.add(Message.obtain(msg));
		}
	};
	private File root;
	private int port;

	@Before
	public void setUp() throws IOException {
		Globals.setContext(RuntimeEnvironment.getApplication());
		root = Environment.getExternalStorageDirectory();
		// Binding port 0 lets the system pick a free port; it is closed at once so the service can
		// bind it through the port setting.
		ServerSocket probe = new ServerSocket(0);
		port = probe.getLocalPort();
		probe.close();
		prefs().edit().putInt("pref_defaultPort", port).commit();
		// Registered before any service starts, so the start message is captured too.
		UiUpdater.registerClient(uiClient);
	}

	@After
	public void tearDown() {
		if (controller != null) {
			controller.destroy();
		}
		UiUpdater.unregisterClient(uiClient);
	}

	private SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(
				Defaults.getSettingsName(), Defaults.getSettingsMode());
	}

	private FTPClient startAndConnect() throws Exception {
		controller = Robolectric.buildService(FTPServerService.class).create().startCommand(0, 1);
		FTPClient client = new FTPClient();
		client.setDefaultTimeout(10000);
		client.setDataTimeout(java.time.Duration.ofSeconds(10));
		// The server may not be listening yet, so connect is retried every 50 ms; the failure when
		// i reaches 100, after about five seconds, is rethrown.
		for (int i = 0; !client.isConnected(); i++) {
			try {
				client.connect("127.0.0.1", port);
			} catch (IOException e) {
				if (i == 100) {
					throw e;
				}
				Thread.sleep(50);
			}
		}
		return client;
	}

	private FTPClient login() throws Exception {
		FTPClient client = startAndConnect();
		// With the default settings this name and any password log in.
		assertTrue(client.login("pc", "any"));
		// Binary type keeps the transferred bytes and their counts exact.
		client.setFileType(FTP.BINARY_FILE_TYPE);
		return client;
	}

	private static File write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return file;
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/**
	 * Idles the main looper to deliver pending messages, then returns the newest collected one
	 * with that what, or null.
	 */
	private Message last(int what) {
		shadowOf(Looper.getMainLooper()).idle();
		Message last = null;
		for (Message msg : uiMessages) {
			if (msg.what == what) {
				last = msg;
			}
		}
		return last;
	}

	// A PC client (default active mode) works on the phone's storage.
	@Test
	public void pcClientBrowsesDownloadsUploadsAndEdits() throws Exception {
		write(new File(root, "docs/a.txt"), "hello");
		FTPClient client = login();

		boolean sawDocs = false;
		for (FTPFile f : client.listFiles()) {
			sawDocs |= f.getName().equals("docs") && f.isDirectory();
		}
		assertTrue(sawDocs);
		assertTrue(client.changeWorkingDirectory("docs"));
		// Paths are shown relative to the storage root, so docs becomes /docs.
		assertEquals("/docs", client.printWorkingDirectory());

		ByteArrayOutputStream got = new ByteArrayOutputStream();
		assertTrue(client.retrieveFile("a.txt", got));
		assertEquals("hello", got.toString("UTF-8"));
		assertTrue(client.storeFile("up.txt", new ByteArrayInputStream("uploaded".getBytes("UTF-8"))));
		assertEquals("uploaded", read(new File(root, "docs/up.txt")));

		assertTrue(client.makeDirectory("new folder"));
		assertTrue(new File(root, "docs/new folder").isDirectory());
		assertTrue(client.removeDirectory("new folder"));
		assertFalse(new File(root, "docs/new folder").exists());

		assertTrue(client.rename("up.txt", "moved.txt"));
		assertTrue(new File(root, "docs/moved.txt").isFile());
		// An absolute path is resolved from the storage root, not from the working directory.
		assertTrue(client.deleteFile("/docs/moved.txt"));
		assertFalse(new File(root, "docs/moved.txt").exists());
		client.logout();

		// the tab hears of the start and of both transfers, each ending complete
		Bundle sent = (Bundle) last(60).obj;
		// Going by the file names, what 60 reports the download and 70 the upload; push_maxLength
		// is the byte length, 5 for "hello" and 8 for "uploaded".
		assertEquals("a.txt", sent.getString("push_filename"));
		assertEquals(5, sent.getLong("push_maxLength"));
		assertTrue(sent.getBoolean("push_complete"));
		Bundle received = (Bundle) last(70).obj;
		assertEquals("up.txt", received.getString("push_filename"));
		assertEquals(8, received.getLong("push_maxLength"));
		assertTrue(received.getBoolean("push_complete"));
		assertNull(received.getString("push_error"));
	}

	@Test
	public void withSecurityOnOnlyTheSetNameAndPasswordLogIn() throws Exception {
		prefs().edit().putBoolean("SecurityOnPref", true).putString("UserNamePref", "pc")
				.putString("PasswordPref", "secret").commit();
		FTPClient client = startAndConnect();
		assertFalse(client.login("pc", "wrong"));
		// 530 means not logged in; a wrong user name with the right password also fails.
		assertEquals(530, client.getReplyCode());
		assertFalse(client.login("other", "secret"));
		assertTrue(client.login("pc", "secret"));
	}

	@Test
	public void startShowsNotificationAndStopClearsIt() throws Exception {
		// Connecting and then disconnecting ensures the service has started before its state is
		// checked.
		startAndConnect().disconnect();
		assertTrue(FTPServerService.isRunning());
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification has id 1, and its content intent carries NotificationType 1.
		Notification notification = shadowOf(nm).getNotification(1);
		assertNotNull(notification);
		assertEquals(1, shadowOf(notification.contentIntent).getSavedIntent()
				.getIntExtra("NotificationType", 0));
		// A message with what 0 is sent on start and again on stop.
		assertNotNull(last(0));

		// Clearing first means the next last(0) can only find a message sent on destroy.
		uiMessages.clear();
		controller.destroy();
		controller = null;
		assertFalse(FTPServerService.isRunning());
		assertNotNull(last(0));
		assertNull(shadowOf(nm).getNotification(1));

		// with the icon hidden by the setting there is none
		prefs().edit().putBoolean("pref_notificationIcon", true).commit();
		startAndConnect().disconnect();
		assertNull(shadowOf(nm).getNotification(1));
	}

	@Test
	public void onlyLoginCommandsBeforeLoginAndUnknownOnes502() throws Exception {
		FTPClient client = startAndConnect();
		// Before login each of these, an unknown command included, gets 530, while SYST and NOOP
		// answer 215 and 200; after login an unknown command gets 502.
		for (String command : new String[] { "PWD", "LIST", "CWD /", "RETR a.txt", "PASV", "XYZ" }) {
			assertEquals(command, 530, client.sendCommand(command));
		}
		assertEquals(215, client.sendCommand("SYST"));
		assertEquals(200, client.sendCommand("NOOP"));
		assertTrue(client.login("pc", "any"));
		assertEquals(502, client.sendCommand("XYZ"));
	}

	@Test
	public void pathsOutsideTheRootAre550() throws Exception {
		// A file in the parent of the root checks that paths leading out can neither read nor
		// delete it.
		File outside = write(new File(root.getParentFile(), "outside.txt"), "private");
		FTPClient client = login();
		// At the root, ".." is refused with 550 and the working directory stays "/".
		assertFalse(client.changeWorkingDirectory(".."));
		assertEquals(550, client.getReplyCode());
		assertFalse(client.changeWorkingDirectory("/../.."));
		assertFalse(client.retrieveFile("../outside.txt", new ByteArrayOutputStream()));
		assertEquals(550, client.getReplyCode());
		assertFalse(client.deleteFile("/../outside.txt"));
		assertFalse(client.makeDirectory("../made"));
		assertTrue(outside.exists());
		assertFalse(new File(root.getParentFile(), "made").exists());
		assertEquals("/", client.printWorkingDirectory());
		// a doubled slash (remote root "/" + "/" + name) stays inside
		assertTrue(client.makeDirectory("//made"));
		assertTrue(new File(root, "made").isDirectory());
	}

	@Test
	public void passiveModeTransfersToo() throws Exception {
		write(new File(root, "p.txt"), "passive");
		FTPClient client = login();
		// The client now sends PASV before each transfer; the explicit pasv() call checks the 227
		// reply itself.
		client.enterLocalPassiveMode();
		assertEquals(227, client.pasv());
		// The address in the reply must be the loopback address the client used, in comma form.
		assertTrue(client.getReplyString().contains("(127,0,0,1,"));
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		assertTrue(client.retrieveFile("p.txt", got));
		assertEquals("passive", got.toString("UTF-8"));
		assertTrue(client.storeFile("q.txt", new ByteArrayInputStream("in".getBytes("UTF-8"))));
		assertEquals("in", read(new File(root, "q.txt")));
	}

	@Test
	public void listGivesUnixLinesWithExactSizeAndEnglishMonths() throws Exception {
		// old file.bin gets 12345 zero bytes and a date in a past year; new.txt gets a time one
		// hour back, rounded down to the minute, so the listing's minute-precision time
		// round-trips exactly.
		File old = write(new File(root, "list/old file.bin"), "");
		FileOutputStream out = new FileOutputStream(old);
		out.write(new byte[12345]);
		out.close();
		Calendar march = Calendar.getInstance();
		march.set(2020, Calendar.MARCH, 5, 12, 0, 0);
		old.setLastModified(march.getTimeInMillis());
		File recent = write(new File(root, "list/new.txt"), "abc");
		long oneHourAgo = (System.currentTimeMillis() - 3600 * 1000) / 60000 * 60000;
		recent.setLastModified(oneHourAgo);
		new File(root, "list/sub").mkdir();

		Locale saved = Locale.getDefault();
		// The listing runs under a French default locale, so the English month names expected
		// below show that the format does not follow the locale; finally restores the locale.
		Locale.setDefault(Locale.FRANCE);
		FTPFile[] files;
		try {
			files = login().listFiles("/list");
		} finally {
			Locale.setDefault(saved);
		}
		assertEquals(3, files.length);
		for (FTPFile f : files) {
			String raw = f.getRawListing();
			if (f.getName().equals("old file.bin")) {
				// An old file shows its year in place of the time, and its size is exact, not
				// rounded.
				assertEquals("-rw-r--r-- 1 owner group 12345 Mar 05  2020 old file.bin", raw);
				assertEquals(12345, f.getSize());
			} else if (f.getName().equals("new.txt")) {
				// A recent file shows hour and minute in place of a year.
				assertTrue(raw, raw.matches("-rw-r--r-- 1 owner group 3 [A-Z][a-z]{2} \\d\\d \\d\\d:\\d\\d new.txt"));
				assertEquals(oneHourAgo, f.getTimestamp().getTimeInMillis());
			} else {
				// The subfolder is listed as a directory with its own mode string.
				assertTrue(raw, raw.startsWith("drwxr-xr-x 1 owner group ") && f.isDirectory());
			}
		}
	}

	@Test
	public void portFallsBackTo8888WhenUnsetOrOutOfRange() {
		// Only create runs, so no server starts; loadSettings is called directly after each
		// change.
		FTPServerService service = Robolectric.buildService(FTPServerService.class).create().get();
		// 0 and 1024 are both rejected, as is 65536, which is past the TCP port range; each gives
		// the fallback 8888, while 2121 is kept.
		for (int bad : new int[] { 0, 1024, 65536 }) {
			prefs().edit().putInt("pref_defaultPort", bad).commit();
			service.loadSettings();
			assertEquals(8888, FTPServerService.getPort());
		}
		prefs().edit().putInt("pref_defaultPort", 2121).commit();
		service.loadSettings();
		assertEquals(2121, FTPServerService.getPort());
	}
}
