/*
 * Drives the Sync-with-PC activity under Robolectric. The tests cover starting and stopping the
 * FTP service from its button, quitting through the back key, the transfer progress panel, the
 * hotspot offer when there is no Wi-Fi, and the settings and help buttons. Each test builds the
 * activity, acts on its views or sends it broadcasts and UiUpdater messages, then idles the main
 * looper so queued handler work is done before the assertions. setUp picks a free port and stores
 * it in the FTP settings, so the address the screen shows can be checked exactly. tearDown
 * destroys any service still held and clears the static hotspot address.
 */
package com.norletor.softdatacable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.norletor.apdatacable.A2AServerService;
import com.norletor.apdatacable.ApDataCableGuide;
import com.norletor.filemanager.filedialog.util.FileUtils;
import com.norletor.ftpservice.Defaults;
import com.norletor.ftpservice.FTPServerService;
import com.norletor.ftpservice.Globals;
import com.norletor.ftpservice.UiUpdater;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;

/** The Sync-with-PC screen (Softdatacable). */
@RunWith(RobolectricTestRunner.class)
public class SyncPcScreenTest {
	/**
	 * The application Robolectric creates for each test; system services and shared preferences
	 * are taken from it.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by runServer and destroyed in tearDown; a test that destroys it itself sets it to null
	 * so it is not destroyed twice.
	 */
	private ServiceController<FTPServerService> service;
	private int port;

	@Before
	public void setUp() throws Exception {
		// Globals gets the application context before any activity or service is built in the
		// test.
		Globals.setContext(app);
		// Binding port 0 lets the OS pick a free port; the socket closes at the end of the try, so
		// the FTP server can bind that same port later.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// The address assertions expect this port, so the screen's ftp URL reflects this stored
		// preference.
		app.getSharedPreferences(Defaults.getSettingsName(), Defaults.getSettingsMode()).edit()
				.putInt("pref_defaultPort", port).commit();
	}

	@After
	public void tearDown() {
		if (service != null) {
			service.destroy();
		}
		// The hotspot address is static on FTPServerService, so clearing it keeps one test's
		// tether result out of the next.
		FTPServerService.setHotspotIp(null);
	}

	@Test
	public void startWithWifiShowsAddressThenStopConfirmedStops() throws Exception {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi enabled, an address on the connection and a connected Wi-Fi network together lead
		// the screen down the Wi-Fi path; the hotspot test sets none of them and gets the hotspot
		// offer instead.
		wifi.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("192.0.2.23"));
		shadowOf(wifi).setConnectionInfo(info);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		Softdatacable screen = Robolectric.buildActivity(Softdatacable.class).setup().get();
		assertEquals(app.getString(R.string.tips_welcome), text(screen, R.id.appTips));

		// The first click asks for the FTP service; runServer then runs it and waits for its start
		// message to reach the screen.
		screen.findViewById(R.id.startSyncPcBtn).performClick();
		runServer(screen);
		assertEquals("ftp://192.0.2.23:" + port + "/", text(screen, R.id.FTPAddr));
		assertEquals(app.getString(R.string.tips_ready), text(screen, R.id.appTips));
		assertEquals(app.getString(R.string.btn_stop_txt), text(screen, R.id.syncPcBtnTxt));

		// A click while the server runs shows a confirmation instead of stopping at once.
		screen.findViewById(R.id.startSyncPcBtn).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.stopServiceTitle), shadowOf(confirm).getTitle().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The positive button's stop request is seen as the next stopped service.
		assertEquals(FTPServerService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// Robolectric only records stopService, so the controller is destroyed here to really stop
		// the service and let it report to the screen.
		service.destroy();
		service = null;
		// Idling delivers the stop message, which returns the tips, address and button label to
		// their idle values.
		ShadowLooper.idleMainLooper();
		assertFalse(FTPServerService.isRunning());
		assertEquals(app.getString(R.string.tips_welcome), text(screen, R.id.appTips));
		assertEquals("", text(screen, R.id.FTPAddr));
		assertEquals(app.getString(R.string.btn_start_txt), text(screen, R.id.syncPcBtnTxt));
	}

	@Test
	public void backConfirmedQuitsStopsBothServicesAndUndoesHotspotAndDataChanges() {
		Softdatacable screen = Robolectric.buildActivity(Softdatacable.class).setup().get();
		// Both flags are set by hand so the quit path has a hotspot and a mobile-data change to
		// undo.
		screen.hotspotStarting = true;
		screen.mobileDataDisabled = true;
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.quitTxt), shadowOf(confirm).getTitle().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(screen.isFinishing());
		assertFalse(screen.hotspotStarting);
		assertFalse(screen.mobileDataDisabled);
		// getNextStoppedService dequeues in call order, so the FTP service is stopped before the
		// A2A one.
		assertEquals(FTPServerService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(A2AServerService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void progressPanelShowsSendingAndReceivingAndHidesWhenDone() {
		Softdatacable screen = Robolectric.buildActivity(Softdatacable.class).setup().get();
		View panel = screen.findViewById(R.id.syncpc_progress_layout);
		assertEquals(View.INVISIBLE, panel.getVisibility());

		// 3000 of 12000 bytes gives 25%; message 60 shows the sending label with the file name and
		// the speed string as given.
		UiUpdater.sendMessage(60, progress(3000, false));
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertTrue(text(screen, R.id.syncpc_progress_filename).startsWith(app.getString(R.string.sendingTxt)));
		assertTrue(text(screen, R.id.syncpc_progress_filename).endsWith("song.mp3"));
		assertEquals("25%", text(screen, R.id.syncpc_progress_percentTxt));
		assertEquals("2 KB/s", text(screen, R.id.syncpc_progress_speedTxt));

		// Message 70 shows the receiving label, and its percent field then holds the formatted
		// total size instead of a percentage.
		UiUpdater.sendMessage(70, progress(6000, false));
		ShadowLooper.idleMainLooper();
		assertEquals(app.getString(R.string.receivingTxt) + ": song.mp3", text(screen, R.id.syncpc_progress_filename));
		assertEquals(FileUtils.formatSize(12000), text(screen, R.id.syncpc_progress_percentTxt));

		// push_complete true hides the panel whatever the progress value.
		UiUpdater.sendMessage(70, progress(12000, true));
		ShadowLooper.idleMainLooper();
		assertEquals(View.INVISIBLE, panel.getVisibility());
	}

	@Test
	public void noWifiOffersHotspotThenTetherShowsHotspotAddressAndGuide() throws Exception {
		// With no Wi-Fi state set up, the start button offers to enable a hotspot.
		Softdatacable screen = Robolectric.buildActivity(Softdatacable.class).setup().get();
		screen.findViewById(R.id.startSyncPcBtn).performClick();
		AlertDialog hotspot = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.enableHotspotTitle), shadowOf(hotspot).getTitle().toString());
		hotspot.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// SDK 35 has no hotspot call: the attempt fails and says so
		assertEquals(app.getString(R.string.noUrl), text(screen, R.id.FTPAddr));
		assertEquals(app.getString(R.string.tips_error), text(screen, R.id.appTips));

		// the platform brings the access point up and reports its interface
		runServer(screen);
		// Set by hand because a tether broadcast is ignored while this flag is off, as the next
		// test shows.
		screen.hotspotStarting = true;
		String[] iface = hostInterface();
		Intent tether = new Intent("android.net.conn.TETHER_STATE_CHANGED");
		// The interface name goes in activeArray; the screen is expected to report that
		// interface's IPv4 address as the hotspot address.
		tether.putStringArrayListExtra("activeArray", new ArrayList<String>(Collections.singletonList(iface[0])));
		app.sendBroadcast(tether);
		ShadowLooper.idleMainLooper();
		assertEquals(iface[1], FTPServerService.getHotspotIp());
		assertEquals("ftp://" + iface[1] + ":" + port + "/", text(screen, R.id.FTPAddr));
		assertEquals(app.getString(R.string.tips_hotspot_ready) + " " + app.getString(R.string.detailsTxt),
				text(screen, R.id.appTips));

		// Tapping the tip opens the guide with the stored ssid and a password as extras, and the
		// guide shows each after its label.
		screen.findViewById(R.id.appTips).performClick();
		Intent guide = shadowOf(app).getNextStartedActivity();
		assertEquals(ApDataCableGuide.class.getName(), guide.getComponent().getClassName());
		String ssid = app.getSharedPreferences(Defaults.getSettingsName(), 0).getString("ssid", null);
		assertEquals(ssid, guide.getStringExtra("adc_guide_ssid"));
		ApDataCableGuide shown = Robolectric.buildActivity(ApDataCableGuide.class, guide).setup().get();
		assertEquals(app.getString(R.string.ssid) + " " + ssid, text(shown, R.id.guide_ssid));
		assertEquals(app.getString(R.string.password) + " " + guide.getStringExtra("adc_guide_password"),
				text(shown, R.id.guide_password));
	}

	@Test
	public void tetherIsIgnoredUnlessHotspotIsStartingAndDataPolicyFollowsSettings() throws Exception {
		Softdatacable screen = Robolectric.buildActivity(Softdatacable.class).setup().get();
		Intent tether = new Intent("android.net.conn.TETHER_STATE_CHANGED");
		tether.putStringArrayListExtra("activeArray", new ArrayList<String>(Collections.singletonList(hostInterface()[0])));
		app.sendBroadcast(tether);
		ShadowLooper.idleMainLooper();
		// No hotspot start is under way after setup, so the broadcast leaves the hotspot address
		// unset.
		assertEquals(null, FTPServerService.getHotspotIp());

		// Writing the preference changes keepMobileData on the live screen without recreating it,
		// so the screen follows preference changes.
		app.getSharedPreferences(Defaults.getSettingsName(), 0).edit()
				.putBoolean("pref_keepMobileDataConnection", true).commit();
		assertTrue(screen.keepMobileData);
	}

	@Test
	public void settingsAndHelpButtonsOpenTheirScreensAndLongPressesGiveHints() {
		Softdatacable screen = Robolectric.buildActivity(Softdatacable.class).setup().get();
		screen.findViewById(R.id.action_settingsBtn).performClick();
		assertEquals(SettingsPreference.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		screen.findViewById(R.id.action_helpBtn).performClick();
		assertEquals(HelpActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// Each long press shows that button's label or title as a toast.
		screen.findViewById(R.id.startSyncPcBtn).performLongClick();
		assertEquals(app.getString(R.string.btn_start_txt), ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.action_helpBtn).performLongClick();
		assertEquals(app.getString(R.string.help_about_title), ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.action_settingsBtn).performLongClick();
		assertEquals(app.getString(R.string.btn_settings_txt), ShadowToast.getTextOfLatestToast());
	}

	/** Runs the FTP service the screen asked for and lets it tell the screen. */
	private void runServer(Softdatacable screen) throws Exception {
		// The intent is the one the screen queued, so the service is built with the screen's own
		// extras.
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(FTPServerService.class.getName(), start.getComponent().getClassName());
		// create then startCommand with flags 0 and start id 1 runs the service the way the
		// platform starts one.
		service = Robolectric.buildService(FTPServerService.class, start).create().startCommand(0, 1);
		// The server comes up on another thread, so this polls up to 200 times 50 ms, ten seconds
		// in all, for isRunning.
		for (int i = 0; i < 200 && !FTPServerService.isRunning(); i++) {
			Thread.sleep(50);
		}
		// its start message to the screen
		for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(50);
		}
		ShadowLooper.idleMainLooper();
	}

	/**
	 * An interface of this machine with an IPv4 address, standing in for the hotspot's; with none,
	 * lo, whose address the app ignores, so the check on it fails.
	 */
	private static String[] hostInterface() throws Exception {
		// The first non-loopback IPv4 address found is taken, together with its interface's
		// display name for the broadcast.
		for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress a : Collections.list(n.getInetAddresses())) {
				if (!a.isLoopbackAddress() && a instanceof Inet4Address) {
					return new String[] { n.getDisplayName(), a.getHostAddress() };
				}
			}
		}
		return new String[] { "lo", "127.0.0.1" };
	}

	/**
	 * Builds a progress bundle for song.mp3 of 12000 bytes with a fixed speed string; only the
	 * bytes done and the complete flag vary per call.
	 */
	private static Bundle progress(long done, boolean complete) {
		Bundle b = new Bundle();
		b.putString("push_filename", "song.mp3");
		b.putLong("push_progress", done);
		b.putLong("push_maxLength", 12000);
		b.putBoolean("push_complete", complete);
		b.putString("push_speed", "2 KB/s");
		return b;
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
