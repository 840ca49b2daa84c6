package com.norletor.apdatacable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.norletor.softdatacable.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

/** Invite a friend: the share folder with the APK copy is served on port 8080 until Back is confirmed. */
@RunWith(RobolectricTestRunner.class)
public class A2AinviteFriendTest {

	/**
	 * Returns the body decoded as UTF-8, or null for any status other than 200. A refused
	 * connection throws ConnectException instead, which the final check depends on. The 2 s
	 * timeouts stop a hung server from stalling the test.
	 */
	private static String get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(2000);
		c.setReadTimeout(2000);
		if (c.getResponseCode() != 200)
			return null;
		InputStream in = c.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		in.close();
		return out.toString("UTF-8");
	}

	@Test
	public void servesShareFolderWithApkUntilBackIsConfirmed() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		File apk = Files.createTempFile("installed", ".apk").toFile();
		Files.write(apk.toPath(), "the app".getBytes("UTF-8"));
		// The installed package's sourceDir now names the temp file, so the seven bytes "the app"
		// are what the screen offers as the APK.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.sourceDir = apk.getPath();
		// with no Wi-Fi address yet the screen shows the failure instead of crashing
		ActivityController<A2AinviteFriend> early = Robolectric.buildActivity(A2AinviteFriend.class,
				new Intent(app, A2AinviteFriend.class).putExtra("extra_ssid", "\"host-a2adp\"")).setup();
		// Advances the paused main looper by 300 ms so that tasks the screen posted with a delay
		// get to run before the label is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(app.getString(R.string.inviteServiceFail),
				((TextView) early.get().findViewById(R.id.invite_ssid)).getText().toString());
		early.destroy();

		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

		ActivityController<A2AinviteFriend> controller = Robolectric.buildActivity(A2AinviteFriend.class,
				new Intent(app, A2AinviteFriend.class).putExtra("extra_ssid", "\"host-a2adp\"")).setup();
		A2AinviteFriend invite = controller.get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals("\"host-a2adp\"", ((TextView) invite.findViewById(R.id.invite_ssid)).getText().toString());
		TextView address = invite.findViewById(R.id.invite_address);
		assertEquals("http://127.0.0.1:8080", address.getText().toString());
		assertEquals(app.getResources().getColor(R.color.blue), address.getCurrentTextColor());

		String copy = null;
		// The copy is not ready at once, so the test polls up to 50 times at 50 ms, about 2.5 s. A
		// non-200 reply gives null, and the loop keeps going until the body matches.
		for (int i = 0; i < 50 && !"the app".equals(copy); i++) {
			Thread.sleep(50);
			copy = get("http://127.0.0.1:8080/com.norletor.softdatacable.apk");
		}
		assertEquals("the app", copy);
		// The root page must be a listing that names the APK copy.
		assertTrue(get("http://127.0.0.1:8080/").contains("com.norletor.softdatacable.apk"));

		invite.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(quit.isShowing());
		// The negative button has to close the dialog and leave the activity running.
		quit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(!quit.isShowing() && !invite.isFinishing());
		invite.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(invite.isFinishing());
		// After destroy the port must refuse connections; the empty catch block is the passing
		// path.
		controller.destroy();
		try {
			get("http://127.0.0.1:8080/");
			fail("server still up after leaving");
		} catch (ConnectException expected) {
		}
	}
}
