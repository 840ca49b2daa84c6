/*
 * Robolectric tests that start A2AServerService on loopback and play the joining phone against it
 * with real sockets: a SessionThread on port 18988 for commands, ftp4j and FtpManager on 18888 for
 * files, and UDP on 18001 for discovery. startHost writes the nickname preference and the static
 * host settings before building the service, then registers a Collector so that the service's
 * messages land in fromService. Tests drive the service by sending numbered Messages that carry
 * String Bundles, then poll the main looper until the peer callbacks or the collected messages
 * show the result. stopHost closes every socket opened through connect and destroys the service.
 */
package com.norletor.apdatacable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.norletor.filemanager.filedialog.util.FileUtils;
import com.norletor.ftpservice.Defaults;
import com.norletor.ftpservice.Globals;
import com.norletor.ftpservice.NormalDataSocketFactory;
import com.norletor.ftpservice.SessionThread;

import it.sauronsoftware.ftp4j.FTPClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The hosting phone: discovery, command channel, FTP for accepted peers, push, cancel, leave. */
@RunWith(RobolectricTestRunner.class)
public class A2AServerServiceTest {
	/**
	 * Saved under directpush_username, and expected as the first field of the UDP probe reply.
	 */
	private static final String NICK = "HostNick";
	private ServiceController<A2AServerService> controller;
	/**
	 * Both lists are filled by Collector on the main looper, so they change only while the looper
	 * is idled.
	 */
	private final List<Message> fromService = new ArrayList<Message>();
	private final List<Message> fromFtp = new ArrayList<Message>();
	/**
	 * Every socket from connect, in opening order; the cancel test relies on index 0 being its
	 * join's command socket.
	 */
	private final List<Socket> sockets = new ArrayList<Socket>();
	private File tmp;

	@Before
	public void startHost() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences(Defaults.getSettingsName(), Defaults.getSettingsMode()).edit()
				.putString("directpush_username", NICK).commit();
		Globals.setContext(app); // statics outlive the test that set them
		// These statics are set before buildService so the service sees them on create; the accept
		// tests expect exactly this IP and these credentials in the peer's reply.
		A2AServerService.setHostIp("127.0.0.1");
		A2AServerService.setDeviceName("host-device");
		A2AServerService.setHotspotSsid("ftpUserA");
		A2AServerService.setHotspotPassword("ftpPassB");
		controller = Robolectric.buildService(A2AServerService.class).create().startCommand(0, 1);
		// A what-1 message whose replyTo is the Collector registers the client, and idle()
		// delivers it before any test starts.
		Message register = Message.obtain(null, 1);
		register.replyTo = new Messenger(new Collector(fromService));
		new Messenger(controller.get().onBind(null)).send(register);
		shadowOf(Looper.getMainLooper()).idle();
		tmp = Files.createTempDirectory("a2a").toFile();
	}

	@After
	public void stopHost() throws Exception {
		for (Socket s : sockets)
			s.close();
		controller.destroy();
	}

	/**
	 * Stores a copy from Message.obtain(msg), because the looper recycles the original once
	 * handleMessage returns.
	 */
	static class Collector extends Handler {
		final List<Message> list;
		Collector(List<Message> list) {
			super(Looper.getMainLooper());
			this.list = list;
		}
		@Override
		public void handleMessage(Message msg) {
			list.add(Message.obtain(msg));
		}
	}

	/** The joining side's command session callbacks, as the joining FileManager gets them. */
	static class Peer implements SessionThread.STReceiver {
		/**
		 * Written by the SessionThread's own thread and read by waitFor on the test thread, hence
		 * volatile; reply stays null until the host answers.
		 */
		volatile String[] reply;
		volatile String download;
		volatile boolean downloadDir, cancelled;
		public void connectServerRsp(String ip, String user, String password) {
			reply = new String[] {ip, user, password};
		}
		public void serverDisconnected() {
		}
		public void forceDownload(String file, boolean isFolder) {
			download = file;
			downloadDir = isFolder;
		}
		public void forceCancelTransfer() {
			cancelled = true;
		}
	}

	/**
	 * Polls for up to 300 rounds with a 20 ms sleep, about 6 s, idling the main looper first so
	 * that posted messages reach the collectors before the condition is checked.
	 */
	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	private Socket connect(int port) throws Exception {
		// The service opens its listeners asynchronously, so a refused connection is retried every
		// 50 ms; the exception is rethrown when i reaches 101, after 102 attempts.
		for (int i = 0;; i++) {
			try {
				Socket s = new Socket("127.0.0.1", port);
				// The 5 s read timeout turns a hung read into SocketTimeoutException instead of a
				// stuck test.
				s.setSoTimeout(5000);
				sockets.add(s);
				return s;
			} catch (ConnectException e) {
				if (i > 100)
					throw e;
				Thread.sleep(50);
			}
		}
	}

	/**
	 * Scans from the end, so the newest message of that what wins; returns null when none has
	 * arrived.
	 */
	private Bundle last(List<Message> list, int what) {
		for (int i = list.size() - 1; i >= 0; i--)
			if (list.get(i).what == what)
				return (Bundle) list.get(i).obj;
		return null;
	}

	/**
	 * Arguments are key/value pairs, e.g. ("meid", "meid-1", "a2ad_path", p) gives a Bundle with
	 * two keys; an odd count throws ArrayIndexOutOfBoundsException.
	 */
	private void sendToService(int what, String... keyValues) throws Exception {
		Message msg = Message.obtain(null, what);
		Bundle b = new Bundle();
		for (int i = 0; i < keyValues.length; i += 2)
			b.putString(keyValues[i], keyValues[i + 1]);
		msg.obj = b;
		new Messenger(controller.get().onBind(null)).send(msg);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Peer join(String nick, String meid) throws Exception {
		Peer peer = new Peer();
		new SessionThread(connect(18988), new NormalDataSocketFactory(), SessionThread.Source.LOCAL,
				nick, meid, peer).start();
		// Waits for a what-3 message carrying this meid, so a request left over from an earlier
		// join does not end the wait.
		waitFor("request of " + meid, () -> last(fromService, 3) != null
				&& meid.equals(last(fromService, 3).getString("meid")));
		return peer;
	}

	/** True when the FTP port closes the connection instead of greeting. */
	private boolean ftpRefused() throws Exception {
		// read() returns -1 only when the host closes; a greeting byte, or the 5 s timeout on a
		// held-open socket, counts as not refused.
		InputStream in = connect(18888).getInputStream();
		try {
			return in.read() == -1;
		} catch (SocketTimeoutException e) {
			return false;
		}
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	public void runningHostShowsNotificationAndAnswersProbe() throws Exception {
		assertTrue(A2AServerService.isRunning());
		waitFor("notification", () -> shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size() == 1);
		Notification n = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		// Exactly one notification, whose content intent carries NotificationType 2.
		assertEquals(2, shadowOf(n.contentIntent).getSavedIntent().getIntExtra("NotificationType", 0));

		// Bound to an ephemeral loopback port with a 200 ms receive timeout; the probe is resent
		// up to 27 times because the UDP listener may not be up yet.
		DatagramSocket probe = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		try {
			probe.setSoTimeout(200);
			byte[] ask = "a2aprobe".getBytes("US-ASCII");
			DatagramPacket answer = new DatagramPacket(new byte[1024], 1024);
			for (int i = 0;; i++) {
				probe.send(new DatagramPacket(ask, ask.length, InetAddress.getByName("127.0.0.1"), 18001));
				try {
					probe.receive(answer);
					break;
				} catch (SocketTimeoutException e) {
					if (i > 25)
						throw e;
				}
			}
			assertEquals(NICK + ":127.0.0.1:" + Build.MODEL,
					new String(answer.getData(), 0, answer.getLength(), "UTF-8"));
		} finally {
			probe.close();
		}
	}

	@Test
	public void acceptedPeerLogsInAndReceivesFolder() throws Exception {
		Peer peer = join("Guest", "meid-1");
		// The join request reports the nickname given to SessionThread and this device's
		// Build.MODEL.
		assertEquals("Guest", last(fromService, 3).getString("username"));
		assertEquals(Build.MODEL, last(fromService, 3).getString("model"));

		sendToService(4, "meid", "meid-1");
		waitFor("9999 reply", () -> peer.reply != null);
		assertArrayEquals(new String[] {"127.0.0.1", "ftpUserA", "ftpPassB"}, peer.reply);
		File received = new File(tmp, "received");
		received.mkdirs();
		FtpManager ftp = new FtpManager(new Collector(fromFtp), peer.reply[0], 18888, received.getPath());
		ftp.login(peer.reply[1], peer.reply[2]);
		assertTrue(ftp.isLoggedIn());
		// A second raw session checks that /ReceivedFiles resolves to the app's storage directory.
		FTPClient upload = new FTPClient(); // a peer's upload goes to CWD /ReceivedFiles
		upload.connect("127.0.0.1", 18888);
		upload.login(peer.reply[1], peer.reply[2]);
		upload.changeDirectory("/ReceivedFiles");
		assertEquals(new File(FileUtils.storageDir(RuntimeEnvironment.getApplication())).getAbsolutePath(),
				new File(upload.currentDirectory()).getAbsolutePath());
		upload.disconnect(true);

		File folder = new File(tmp, "album");
		new File(folder, "sub").mkdirs();
		Files.write(new File(folder, "a.txt").toPath(), "one".getBytes("UTF-8"));
		Files.write(new File(folder, "sub/b.txt").toPath(), "two".getBytes("UTF-8"));
		// Pushing a directory makes the peer's forceDownload fire with that path and isFolder
		// true.
		sendToService(8, "meid", "meid-1", "a2ad_path", folder.getPath());
		waitFor("5555 dir", () -> folder.getPath().equals(peer.download));
		assertTrue(peer.downloadDir);
		ftp.download(peer.download, true);
		waitFor("folder end", () -> last(fromFtp, 9) != null);
		assertTrue(last(fromFtp, 9).getBoolean("status") && last(fromFtp, 9).getBoolean("downloadFlag"));
		// last() returns the newest what-10 and what-7 messages, which belong to the final file;
		// "one" and "two" are both 3 bytes, so either one gives 3.
		assertEquals(3L, last(fromFtp, 10).getLong("size"));
		assertEquals(3L, last(fromFtp, 7).getLong("progress"));
		// The folder is recreated under the receive directory with its own name, keeping sub/
		// inside it.
		assertEquals(new File(received, "album").getAbsolutePath(), last(fromFtp, 9).getString("downloadPath"));
		assertEquals("one", read(new File(received, "album/a.txt")));
		assertEquals("two", read(new File(received, "album/sub/b.txt")));
		ftp.disconnect();
	}

	@Test
	public void rejectedPeerIsToldAndKeptOffFtp() throws Exception {
		Peer peer = join("Guest", "meid-2");
		// Before any accept or reject, the FTP port closes the connection instead of greeting.
		assertTrue("unaccepted peer on FTP", ftpRefused());
		sendToService(5, "meid", "meid-2");
		waitFor("7777 reply", () -> peer.reply != null);
		// A rejection arrives through the same callback, with all three values null.
		assertArrayEquals(new String[] {null, null, null}, peer.reply);
		assertTrue("rejected peer on FTP", ftpRefused());
	}

	@Test
	public void commandPortDropsBadSilentOrResetClients() throws Exception {
		// Each of these lines is answered by the host closing the socket.
		for (String line : new String[] {"connect:Guest:meid-3", "hello:Guest:meid-3:Phone"}) {
			Socket s = connect(18988);
			OutputStream out = s.getOutputStream();
			out.write((line + "\r\n").getBytes("UTF-8"));
			out.flush();
			assertEquals(line, -1, s.getInputStream().read());
		}
		shadowOf(Looper.getMainLooper()).idle();
		// Neither malformed line produced a what-3 request message.
		assertNull(last(fromService, 3));

		// a client that says nothing is dropped, one that resets is skipped, and the port still serves
		Socket silent = connect(18988);
		// The read must end because the host closes the connection; hitting this 10 s timeout
		// would throw and fail the test.
		silent.setSoTimeout(10000);
		assertEquals("silent client", -1, silent.getInputStream().read());
		Socket reset = connect(18988);
		// With SO_LINGER set to 0, close() sends a reset instead of a normal close.
		reset.setSoLinger(true, 0);
		reset.close();
		// A successful join afterwards shows that the listener survived all three clients.
		join("Guest", "meid-3");
	}

	@Test
	public void cancelReachesPeerAndLeavingPeerIsReported() throws Exception {
		Peer peer = join("Guest", "meid-4");
		// A cancel sent before the accept must not reach the peer, as the check after the 9999
		// reply confirms.
		sendToService(13, "meid", "meid-4");
		sendToService(4, "meid", "meid-4");
		waitFor("9999 reply", () -> peer.reply != null);
		assertFalse("cancel before accept", peer.cancelled);
		sendToService(13, "meid", "meid-4");
		waitFor("5566", () -> peer.cancelled);

		// Closing the peer's command socket makes the service send what 6 with the peer's username
		// and meid.
		sockets.get(0).close();
		waitFor("msg 6", () -> last(fromService, 6) != null);
		assertEquals("Guest", last(fromService, 6).getString("username"));
		assertEquals("meid-4", last(fromService, 6).getString("meid"));
	}

	@Test
	public void cancelStopsTheRunningDownload() throws Exception {
		Peer peer = join("Guest", "meid-5");
		sendToService(4, "meid", "meid-5");
		waitFor("9999 reply", () -> peer.reply != null);
		File big = new File(tmp, "big.bin");
		RandomAccessFile raf = new RandomAccessFile(big, "rw");
		// 8 << 20 = 8,388,608 bytes, large enough that the transfer is still running when the
		// cancel arrives.
		raf.setLength(8 << 20);
		raf.close();
		File received = new File(tmp, "received");
		received.mkdirs();
		// the first progress report holds the download until the cancel is in
		CountDownLatch started = new CountDownLatch(1), cancelled = new CountDownLatch(1);
		// sendMessageAtTime runs on the thread that posts progress, so blocking on the first
		// what-7 message pauses the download for up to 10 s; later what-7 messages pass straight
		// through once cancelled reaches zero.
		FtpManager ftp = new FtpManager(new Collector(fromFtp) {
			@Override
			public boolean sendMessageAtTime(Message msg, long when) {
				try {
					if (msg.what == 7) {
						started.countDown();
						cancelled.await(10, TimeUnit.SECONDS);
					}
				} catch (InterruptedException e) {
				}
				return super.sendMessageAtTime(msg, when);
			}
		}, peer.reply[0], 18888, received.getPath());
		ftp.login(peer.reply[1], peer.reply[2]);
		sendToService(8, "meid", "meid-5", "a2ad_path", big.getPath());
		waitFor("5555 file", () -> big.getPath().equals(peer.download));
		ftp.download(peer.download, false);
		assertTrue(started.await(10, TimeUnit.SECONDS));
		sendToService(13, "meid", "meid-5");
		waitFor("5566", () -> peer.cancelled);
		ftp.abortTransfer(); // what the joining FileManager does on 5566 (its message 14)
		// Releases the held progress report only after the abort, so the transfer ends early.
		cancelled.countDown();
		waitFor("download end", () -> last(fromFtp, 9) != null);
		// The end report has status false, a what-12 message was sent, and the partial file is
		// strictly between 0 and 8 MiB.
		assertFalse(last(fromFtp, 9).getBoolean("status"));
		assertTrue(fromFtp.stream().anyMatch(m -> m.what == 12));
		long got = new File(received, "big.bin").length();
		assertTrue(got + " bytes", got > 0 && got < big.length());
		ftp.disconnect();
	}
}
