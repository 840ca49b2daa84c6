/*
 * Robolectric tests that run FileManager as both host and guest in one process against a real
 * A2AServerService. Before each test the settings get the host nickname Hosty, the service's
 * static host fields are set, and the service is created, started and made the target of
 * bindService. awaitHost then waits until TCP port 18888 accepts connections. host() enters
 * hosting through prepareHost, and guest() walks menu item 1 through the popup and join results by
 * handing back activity results. Transfers run on real threads, so checks wait with waitFor while
 * the main looper is idled by hand. The service is destroyed after each test.
 */
package com.norletor.apdatacable;

import static com.norletor.apdatacable.A2AServerServiceTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norletor.filemanager.filedialog.FileItem;
import com.norletor.filemanager.filedialog.FileManager;
import com.norletor.filemanager.filedialog.util.FileUtils;
import com.norletor.ftpservice.Defaults;
import com.norletor.softdatacable.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** FileManager on both phones: a guest joins through the menu, the host accepts and pushes. */
@RunWith(RobolectricTestRunner.class)
public class FileManagerA2ATest {
	private ServiceController<A2AServerService> service;
	private Application app;

	@Before
	public void startHost() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The background part of each AsyncTask now runs inline on the calling thread instead of
		// on an executor.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app = RuntimeEnvironment.getApplication();
		// Hosty becomes the name the guest sees in its connectionSuccess status.
		app.getSharedPreferences(Defaults.getSettingsName(), Defaults.getSettingsMode()).edit()
				.putString("directpush_username", "Hosty").putBoolean("pref_dpSilentMode", true).commit();
		// These statics are set before the service is created. The tether test below checks that
		// the address is then replaced by the tethered interface's address.
		A2AServerService.setHostIp("127.0.0.1");
		A2AServerService.setDeviceName("host-device");
		A2AServerService.setHotspotSsid("ftpUserA");
		A2AServerService.setHotspotPassword("ftpPassB");
		service = Robolectric.buildService(A2AServerService.class).create().startCommand(0, 1);
		// Robolectric does not bind services on its own; this makes every bindService for
		// A2AServerService receive this instance's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, A2AServerService.class),
				service.get().onBind(null));
		// Blocks until the FTP port accepts, so no test starts before the listener is up.
		awaitHost();
	}

	/** The FTP port turns away a stranger at once; once it does, the host is listening. */
	private static void awaitHost() throws Exception {
		// Retries every 50 ms. Once more than 100 tries have been refused, about 5 s, the last
		// ConnectException is rethrown.
		for (int i = 0;; i++) {
			try {
				new Socket("127.0.0.1", 18888).close();
				break;
			} catch (ConnectException e) {
				if (i > 100)
					throw e;
				Thread.sleep(50);
			}
		}
	}

	@After
	public void stopHost() {
		// Each test gets its own service instance, and the tether test replaces the field first so
		// that its own instance is the one torn down.
		service.destroy();
	}

	/**
	 * Hosting starts through prepareHost rather than the menu, so no popup or tether broadcast is
	 * involved.
	 */
	private FileManager host() {
		FileManager fm = Robolectric.buildActivity(FileManager.class).setup().get();
		fm.prepareHost();
		shadowOf(Looper.getMainLooper()).idle();
		return fm;
	}

	/** Menu Connect, Join in the popup, then the host as A2AjoinNetwork returns it. */
	private FileManager guest() {
		FileManager fm = Robolectric.buildActivity(FileManager.class).setup().get();
		fm.onOptionsItemSelected(new RoboMenuItem(1));
		ShadowActivity s = shadowOf(fm);
		Intent popup = s.getNextStartedActivityForResult().intent;
		assertEquals(A2AconnectPopup.class.getName(), popup.getComponent().getClassName());
		s.receiveResult(popup, Activity.RESULT_OK, new Intent().putExtra("action_network", 2));
		Intent join = s.getNextStartedActivityForResult().intent;
		assertEquals(A2AjoinNetwork.class.getName(), join.getComponent().getClassName());
		s.receiveResult(join, Activity.RESULT_OK, new Intent().putExtra("conn_ssid", "\"x-a2adp\"")
				.putExtra("conn_hostip", "127.0.0.1").putExtra("conn_hostport", 18988)
				.putExtra("conn_remoteName", "Hosty").putExtra("conn_localName", "Guest"));
		return fm;
	}

	/** An interface of this machine with an IPv4 address, standing in for the hotspot's (as SyncPcScreenTest). */
	private static String[] hostInterface() throws Exception {
		// The first non-loopback IPv4 address found is used. Its display name goes into the tether
		// broadcast's activeArray, and its address is what the service must take up.
		for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces()))
			for (InetAddress a : Collections.list(n.getInetAddresses()))
				if (!a.isLoopbackAddress() && a instanceof Inet4Address)
					return new String[] {n.getDisplayName(), a.getHostAddress()};
		return new String[] {"lo", "127.0.0.1"}; // ignored by the app, so the test fails
	}

	private static String status(FileManager fm) {
		return ((TextView) fm.findViewById(R.id.statusLine)).getText().toString();
	}

	/**
	 * Waits for a showing dialog titled with the guest's nickname, so an older dialog is never
	 * taken for the accept prompt.
	 */
	private AlertDialog acceptDialog() throws Exception {
		waitFor("accept dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& "Guest".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void guestJoinsHostAcceptsAndPushesFileAndApp() throws Exception {
		FileManager host = host();
		FileManager guest = guest();
		acceptDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The guest's status reads connectionSuccess followed by the host nickname set in
		// startHost.
		waitFor("guest logged in", () -> status(guest).equals(app.getString(R.string.connectionSuccess) + " Hosty"));
		assertEquals("Guest " + app.getString(R.string.connectedTxt), status(host));
		assertEquals(1, ((ListView) host.findViewById(R.id.userList)).getAdapter().getCount());

		// two files chosen in multi-select go one after the other (the second on the guest's 5001)
		File dir = Files.createTempDirectory("push").toFile();
		// Each file holds its own name as bytes, so "one.txt" and "two.txt" are both 7 bytes long,
		// which is the length checked on arrival.
		for (String name : new String[] {"one.txt", "two.txt"})
			Files.write(new File(dir, name).toPath(), name.getBytes("UTF-8"));
		host.browseTo(dir.getPath());
		shadowOf(Looper.getMainLooper()).idle();
		host.findViewById(R.id.menu_multiMode).performClick();
		ListView files = host.findViewById(R.id.fileList);
		for (int i = 0; i < 2; i++) {
			// A copy of i, because the lambda below needs an effectively final value.
			int selected = i;
			files.performItemClick(null, i + 1, i + 1); // below the back row; a timer thread brings the click
			waitFor("selection", () -> host.getSelectedPositions().size() > selected);
		}
		// Both selected files must land in the guest's storage directory with their 7 bytes, and
		// each must raise its own fm_received toast.
		host.findViewById(R.id.menu_directPush).performClick();
		for (String name : new String[] {"one.txt", "two.txt"}) {
			File received = new File(FileUtils.storageDir(app), name);
			waitFor(name + " received", () -> received.exists() && received.length() == 7);
			waitFor("guest told", () -> ShadowToast.showedToast(app.getString(R.string.fm_received, name)));
		}
		// The host's status ends up naming the last file pushed.
		waitFor("host shows the push end", () -> status(host).contains("two.txt"));

		// the app list: the chooser's last row sends a copy of the APK to every guest
		host.onOptionsItemSelected(new RoboMenuItem(5));
		// idle() runs whatever menu item 5 posted before the push below opens the chooser.
		shadowOf(Looper.getMainLooper()).idle();
		File apk = new File(dir, "tool.apk");
		Files.write(apk.toPath(), "apk!".getBytes("UTF-8"));
		// With an .apk file the push opens a chooser dialog whose list is the content view's first
		// child. It has two rows: the guest, and the last row for every guest.
		host.pushFile(new FileItem(apk));
		Dialog chooser = ShadowDialog.getLatestDialog();
		ListView targets = (ListView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(2, targets.getAdapter().getCount());
		shadowOf(targets).performItemClick(1);
		File receivedApk = new File(FileUtils.storageDir(app), "tool.apk");
		waitFor("apk received", () -> receivedApk.exists() && receivedApk.length() == 4);

		// the guest leaves through the menu: the host shows it gone
		guest.onOptionsItemSelected(new RoboMenuItem(2));
		// Confirms the leave dialog opened by guest menu item 2.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("host sees the guest leave", () -> status(host).equals("Guest " + app.getString(R.string.disconnectedTxt)));
		// The guest's status is cleared, and the host's user list is emptied.
		assertEquals("", status(guest));
		assertEquals(0, ((ListView) host.findViewById(R.id.userList)).getAdapter().getCount());
	}

	@Test
	public void hostingWithoutTetherTimesOut() throws Exception {
		FileManager fm = Robolectric.buildActivity(FileManager.class).setup().get();
		fm.onOptionsItemSelected(new RoboMenuItem(1));
		ShadowActivity s = shadowOf(fm);
		// action_network 1 asks the FileManager to host.
		s.receiveResult(s.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("action_network", 1));
		// no tether broadcast comes; the 15 s hotspot timer runs out
		for (int i = 0; i < 100 && !status(fm).equals(app.getString(R.string.fm_hotspotFailed)); i++) {
			// Each round sleeps in real time and then idles the main looper to run whatever has
			// been posted. 100 rounds of 200 ms give about 20 s, past the 15 s timer.
			Thread.sleep(200);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(app.getString(R.string.fm_hotspotFailed), status(fm));
	}

	@Test
	public void hostingStartsServiceWhenTetherComesUp() throws Exception {
		service.destroy(); // the host here is the one the tether starts
		FileManager fm = Robolectric.buildActivity(FileManager.class).setup().get();
		fm.onOptionsItemSelected(new RoboMenuItem(1));
		ShadowActivity s = shadowOf(fm);
		Intent ask = s.getNextStartedActivityForResult().intent;
		// A real popup built from the same intent is clicked. Its offered nickname and
		// action_network 1 are then handed back to the FileManager as the activity result.
		A2AconnectPopup popup = Robolectric.buildActivity(A2AconnectPopup.class, ask).setup().get();
		popup.findViewById(R.id.popupCreateBtn).performClick();
		s.receiveResult(ask, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
		String[] iface = hostInterface();
		// Simulates the system tether broadcast with the chosen interface listed as active.
		app.sendBroadcast(new Intent("android.net.conn.TETHER_STATE_CHANGED").putStringArrayListExtra(
				"activeArray", new ArrayList<String>(Collections.singletonList(iface[0]))));
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric records the service start instead of running it, so the intent is read back
		// from the shadow.
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(A2AServerService.class.getName(), start.getComponent().getClassName());
		// Building the service from that intent replaces the field, so @After destroys this
		// instance.
		service = Robolectric.buildService(A2AServerService.class, start).create().startCommand(0, 1);
		awaitHost();
		assertEquals(iface[1], A2AServerService.getHostAddress());
		assertEquals(app.getString(R.string.waitingJoinTxt), status(fm));
	}

	/** The host's row for the guest: its 5100 (download started) shows the icon, its 5001 hides it. */
	@Test
	public void hostRowShowsGuestDownloadAndItsEnd() throws Exception {
		FileManager host = host();
		FileManager guest = guest();
		acceptDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("guest logged in", () -> status(guest).startsWith(app.getString(R.string.connectionSuccess)));
		// a second client of the service holds the host's last progress report, which comes
		// before its 226 reply, so the guest's download stays open while the row is looked at
		CountDownLatch hold = new CountDownLatch(1);
		// Message 1 registers the replyTo messenger as a client of the service.
		Message register = Message.obtain(null, 1);
		// sendMessageAtTime runs on the sender's thread, so blocking in it on a message 12 flagged
		// push_complete holds the service's reporting thread for up to 10 s. Returning true
		// without queuing means nothing is ever handled on the main looper.
		register.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public boolean sendMessageAtTime(Message msg, long when) {
				try {
					if (msg.what == 12 && ((Bundle) msg.obj).getBoolean("push_complete"))
						hold.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				return true;
			}
		});
		new Messenger(service.get().onBind(null)).send(register);
		File song = Files.createTempFile("song", ".mp3").toFile();
		Files.write(song.toPath(), "la la".getBytes("UTF-8"));
		// With one guest and a plain file the push goes straight to that guest.
		host.pushFile(new FileItem(song));
		// While the download is held open, the row must show the upload icon and the guest must
		// not yet have been told.
		waitFor("row shows the download", () -> userRow(host, View.VISIBLE));
		assertFalse(ShadowToast.showedToast(app.getString(R.string.fm_received, song.getName())));
		// Releasing the latch lets the held report through, and the row's icon must then turn
		// invisible.
		hold.countDown();
		waitFor("row shows its end", () -> userRow(host, View.INVISIBLE));
	}

	/**
	 * Builds row 0 anew from the adapter on each call, so it shows current data rather than a
	 * cached child. When the check is for VISIBLE, the icon must also come from R.drawable.upload.
	 */
	private static boolean userRow(FileManager fm, int icon) {
		ListView users = fm.findViewById(R.id.userList);
		View row = users.getAdapter().getView(0, null, users);
		ImageView action = row.findViewById(R.id.userrec_action);
		return "Guest".equals(((TextView) row.findViewById(R.id.userrec_name)).getText().toString())
				&& action.getVisibility() == icon && (icon != View.VISIBLE
						|| shadowOf(action.getDrawable()).getCreatedFromResId() == R.drawable.upload);
	}

	@Test
	public void rejectedGuestIsToldAndRememberIsStored() throws Exception {
		host();
		guest();
		// The negative button refuses the guest, who must then get the fm_refused toast.
		acceptDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor("refusal shown", () -> ShadowToast.showedToast(app.getString(R.string.fm_refused)));

		// another phone (its own stored id) asks next
		app.getSharedPreferences("DMfileManager", 0).edit().remove("dp_deviceId").commit();
		// With the stored id removed, this guest counts as a different phone from the one refused
		// above.
		FileManager again = guest();
		AlertDialog dialog = acceptDialog();
		// The accept dialog's view is the remember checkbox, which is ticked before accepting.
		CheckBox remember = (CheckBox) shadowOf(dialog).getView();
		remember.performClick();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("guest logged in", () -> status(again).startsWith(app.getString(R.string.connectionSuccess)));
		// After accepting with remember ticked, remmeid.xml holds exactly one entry, whose value
		// is TRUE.
		assertEquals(1, app.getSharedPreferences("remmeid.xml", 0).getAll().size());
		assertEquals(Boolean.TRUE, app.getSharedPreferences("remmeid.xml", 0).getAll().values().iterator().next());
	}
}
