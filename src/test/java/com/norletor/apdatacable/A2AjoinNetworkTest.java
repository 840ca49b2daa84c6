/*
 * Two Robolectric tests for the joining side. The first covers the popup's Create button: with
 * nothing typed it shows a toast and offers a name, a name with a colon is refused, and a valid
 * name is stored under directpush_username and returned with action_network 1. The second shadows
 * DHCP, Wi-Fi and connectivity so the join screen probes 127.0.0.1. It then plays the host from a
 * real UDP socket that sends colon-separated replies, waits for exactly one list row, and taps it.
 * The result intent must carry the host IP, port 18988 and both nicknames.
 */
package com.norletor.apdatacable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norletor.ftpservice.Defaults;
import com.norletor.softdatacable.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/** The joining phone: choosing host or join, then finding the host. */
@RunWith(RobolectricTestRunner.class)
public class A2AjoinNetworkTest {

	/**
	 * Opens the same settings file the app uses, with the name and mode taken from Defaults, so
	 * the stored nickname can be checked directly.
	 */
	private SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(Defaults.getSettingsName(),
				Defaults.getSettingsMode());
	}

	@Test
	public void createNeedsANicknameWithoutColon() {
		A2AconnectPopup popup = Robolectric.buildActivity(A2AconnectPopup.class).setup().get();
		EditText name = popup.findViewById(R.id.popupUsernameEditTxt);
		View create = popup.findViewById(R.id.popupCreateBtn);

		// The first click, before anything is typed, is refused with the identifySelf toast. The
		// field then holds an offered name with no colon, which is reused below as the valid
		// input.
		create.performClick();
		assertFalse(popup.isFinishing());
		assertEquals(popup.getString(R.string.identifySelf), ShadowToast.getTextOfLatestToast());
		String offered = name.getText().toString();
		assertTrue(offered.length() > 0 && !offered.contains(":"));

		// A name containing a colon must neither finish the popup nor be saved.
		name.setText("Bad:Name");
		create.performClick();
		assertFalse(popup.isFinishing());
		assertNull(prefs().getString("directpush_username", null));

		name.setText(offered);
		create.performClick();
		assertTrue(popup.isFinishing());
		assertEquals(offered, prefs().getString("directpush_username", null));
		assertEquals(Activity.RESULT_OK, shadowOf(popup).getResultCode());
		// An action_network of 1 asks the caller to host; FileManagerA2ATest uses 2 for joining.
		assertEquals(1, shadowOf(popup).getResultIntent().getIntExtra("action_network", 0));
	}

	@Test
	public void probeListsTheHostAndTapReturnsIt() throws Exception {
		// The nickname is stored beforehand because the screen returns it as conn_localName.
		prefs().edit().putString("directpush_username", "Guest").commit();
		Context app = RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007F; // 127.0.0.1, so the probe goes to 127.0.0.1:18001
		dhcp.netmask = 0xFFFFFFFF;
		shadowOf(wifi).setDhcpInfo(dhcp);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("host-a2adp");
		shadowOf(info).setNetworkId(7);
		shadowOf(wifi).setConnectionInfo(info);
		NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(ConnectivityManager.TYPE_WIFI, connected);

		ActivityController<A2AjoinNetwork> controller = Robolectric.buildActivity(A2AjoinNetwork.class).setup();
		A2AjoinNetwork join = controller.get();
		// idle() delivers this connected-state broadcast on the main looper before any reply is
		// sent.
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
		shadowOf(Looper.getMainLooper()).idle();

		// replies with missing or extra fields are passed over; the first 3-field reply is the host
		DatagramSocket hostSide = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		try {
			// Each round sends all three replies, then waits 150 ms. There are up to 20 rounds,
			// about 3 s, so packets that arrive before the screen reads them are sent again; the
			// loop stops once join.hosts holds an entry.
			for (int i = 0; i < 20 && join.hosts.isEmpty(); i++) {
				// The two-field and four-field replies must be passed over; only name:ip:intro
				// yields a row, so the list ends with one entry for Hosty with intro Pixel.
				for (String reply : new String[] {"Lone:127.0.0.1", "A:127.0.0.1:B:C", "Hosty:127.0.0.1:Pixel"}) {
					byte[] b = reply.getBytes("UTF-8");
					hostSide.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), 18001));
				}
				Thread.sleep(150);
			}
		} finally {
			hostSide.close();
		}
		// A filled hosts list does not mean the adapter has refreshed yet, so the test waits on
		// the ListView count itself.
		A2AServerServiceTest.waitFor("host row", () -> ((ListView) join.findViewById(android.R.id.list)).getCount() == 1);
		ListView list = join.findViewById(android.R.id.list);
		// The shadow builds the child views here so that getChildAt(0) returns a row to read.
		shadowOf(list).populateItems();
		assertEquals("Hosty", ((TextView) list.getChildAt(0).findViewById(R.id.searchuserrec_name)).getText().toString());
		assertEquals("Pixel", ((TextView) list.getChildAt(0).findViewById(R.id.searchuserrec_intro)).getText().toString());

		// The tap opens a confirmation, and its positive button finishes the screen. The port
		// 18988 comes from the screen, because the reply has no port field.
		shadowOf(list).performItemClick(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(join.isFinishing());
		Intent result = shadowOf(join).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(join).getResultCode());
		assertEquals("127.0.0.1", result.getStringExtra("conn_hostip"));
		assertEquals(18988, result.getIntExtra("conn_hostport", 0));
		assertEquals("Hosty", result.getStringExtra("conn_remoteName"));
		assertEquals("Guest", result.getStringExtra("conn_localName"));
		controller.destroy();
	}
}
