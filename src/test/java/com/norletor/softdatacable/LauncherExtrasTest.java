/*
 * Robolectric tests of the launcher's side features: the vote prompt that depends on the launch
 * count, ads chosen by the stored AdPush value, registration and update checks against a local
 * HTTP server, the crash handler that schedules a restart, and the theme change. All tests share
 * the settings preferences and the JVM-wide default uncaught-exception handler. setUp saves that
 * handler and installs a recorder, then marks the app as registered and just checked, so a launch
 * makes no request. Tests that need the network clear those two values and set the sdc.server
 * system property, which tearDown removes along with restoring the saved handler.
 */
package com.norletor.softdatacable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdView;
import com.norletor.ftpservice.Defaults;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

/** The launcher's vote, ads, registration and update check, crash restart and theme. */
@RunWith(RobolectricTestRunner.class)
public class LauncherExtrasTest {
	/**
	 * The same preference file the launched activities read, named by Defaults, so edits made here
	 * before a launch are what the activity sees in onCreate.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences(Defaults.getSettingsName(),
			Defaults.getSettingsMode());
	/**
	 * The default handler found before the test, put back in tearDown so neither the recorder nor
	 * a CrashRestarter installed by a launch carries over into later tests.
	 */
	private Thread.UncaughtExceptionHandler saved;
	/**
	 * The last throwable the recording handler received; the crash test checks that CrashRestarter
	 * passes the very same object on.
	 */
	private Throwable handedOn;

	@Before
	public void setUp() {
		// This must run before the recorder is installed, or tearDown would restore the recorder
		// instead of the real handler.
		saved = Thread.getDefaultUncaughtExceptionHandler();
		// the handler CrashRestarter hands on to: records instead of ending the process
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn = e);
		// registered and just checked for updates: no network unless a test asks for it
		prefs.edit().putBoolean("prefs_appValid", true)
				.putLong("LastSUCheckTime", System.currentTimeMillis()).commit();
	}

	@After
	public void tearDown() {
		Thread.setDefaultUncaughtExceptionHandler(saved);
		// Without this, launches in the next test would still be sent to this test's stopped or
		// closed port.
		System.clearProperty("sdc.server");
	}

	/**
	 * setup() drives the activity through create, start and resume, so tab building, ad loading
	 * and any background checks are already started when this returns.
	 */
	private SoftDataCableMain launch() {
		return Robolectric.buildActivity(SoftDataCableMain.class, new Intent(Intent.ACTION_MAIN)).setup().get();
	}

	@Test
	public void fifthLaunchAsksForVoteAndRatingMarksUserRated() {
		// The count is stored as 5, so this launch raises it to 6, which the test expects to be
		// the count that triggers the prompt.
		prefs.edit().putInt("prefs_voted", 5).commit();
		SoftDataCableMain main = launch();
		assertEquals(6, prefs.getInt("prefs_voted", 0));
		// The vote dialog is not shown during setup; advancing the main looper's clock by three
		// seconds lets the delayed show run.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		AlertDialog vote = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.voteTitle), shadowOf(vote).getTitle().toString());
		assertTrue(hasText(vote.getWindow().getDecorView(), app.getString(R.string.votePopupTxt)));

		// The positive button is expected to open the store page for result with request code 1.
		vote.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		ShadowActivity.IntentForResult store = shadowOf((Activity) main).getNextStartedActivityForResult();
		assertEquals("market://details?id=com.norletor.softdatacable", store.intent.getDataString());
		assertEquals(1, store.requestCode);
		// A cancelled result is delivered on purpose: the test expects user_rated to be set
		// whatever result the store returns.
		shadowOf((Activity) main).receiveResult(store.intent, Activity.RESULT_CANCELED, null);
		assertTrue(prefs.getBoolean("user_rated", false));
	}

	@Test
	public void adPush7LoadsBannerAndShowsInterstitialOnceReceived() {
		// With AdPush set to 7, the launch is expected to add a banner to the ad layout and to
		// load an interstitial.
		prefs.edit().putInt("AdPush", 7).commit();
		SoftDataCableMain main = launch();
		LinearLayout adLayout = (LinearLayout) main.findViewById(R.id.sdcAdLayout);
		assertEquals(View.VISIBLE, adLayout.getVisibility());
		assertTrue(adLayout.getChildAt(0) instanceof AdView);
		assertTrue(main.interstitialAd.isReady());
		// After 1.5 seconds of looper time the interstitial has been shown, and a shown
		// interstitial is no longer ready.
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		// shown, and so used up
		assertFalse(main.interstitialAd.isReady());
	}

	@Test
	public void noAdPushLoadsNoAd() {
		// No AdPush is stored, so the layout stays GONE and interstitialAd is never created, which
		// is why it is null rather than not ready.
		SoftDataCableMain main = launch();
		assertEquals(View.GONE, main.findViewById(R.id.sdcAdLayout).getVisibility());
		assertNull(main.interstitialAd);
	}

	@Test
	public void registersAndOffersNewerVersionFromLocalServer() throws Exception {
		final StringBuilder registration = new StringBuilder();
		// Port 0 lets the system pick a free port, and binding to loopback keeps the exchange on
		// this machine.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/mobile/RegisterUser.php", ex -> {
			registration.append(read(ex.getRequestBody()));
			answer(ex, "OK\n");
		});
		// The reply offers version 99.0 and also carries AdPush and Ad_UnitId, which the launch is
		// expected to copy into preferences.
		server.createContext("/mobile/CheckUpdate.php", ex -> answer(ex, "{\"versionName\":\"99.0\","
				+ "\"title\":\"Version 99\",\"url\":\"market://details?id=com.norletor.softdatacable\","
				+ "\"info\":\"Faster transfers\",\"AdPush\":8,\"Ad_UnitId\":\"unit-42\"}"));
		server.start();
		try {
			System.setProperty("sdc.server", "http://127.0.0.1:" + server.getAddress().getPort());
			// Clearing the registration flag and setting the last check time to 0 makes both the
			// registration and the update check due at this launch.
			prefs.edit().putBoolean("prefs_appValid", false).putLong("LastSUCheckTime", 0).commit();
			SoftDataCableMain main = launch();
			// The requests finish on other threads. The loop polls up to 200 times 50 ms, about 10
			// s, and idles the looper each round so posted results run. It stops once both the
			// offer dialog exists and registration is recorded.
			for (int i = 0; i < 200 && (main.dialog == null || !prefs.getBoolean("prefs_appValid", false)); i++) {
				Thread.sleep(50);
				ShadowLooper.idleMainLooper();
			}
		} finally {
			// Stopped in finally so the port is released even when the wait times out or the
			// launch throws.
			server.stop(0);
		}
		assertTrue(prefs.getBoolean("prefs_appValid", false));
		// The message argument prints the received body on failure; the body is expected to
		// contain a JSON "model" key.
		assertTrue(registration.toString(), registration.toString().contains("\"model\""));
		assertEquals(8, prefs.getInt("AdPush", 0));
		assertEquals("unit-42", prefs.getString("Ad_UnitId", null));
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Version 99", shadowOf(offer).getTitle().toString());
		assertEquals("Faster transfers", shadowOf(offer).getMessage().toString());
		// Accepting the offer is expected to start an ACTION_VIEW of the url from the reply; it is
		// read from the application's started activities, not the launcher's.
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent link = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("market://details?id=com.norletor.softdatacable", link.getDataString());
	}

	@Test
	public void noServerLeavesRegistrationOpenAndOffersNothing() throws Exception {
		int closed;
		// Binding a free port and closing it at once gives a port with no listener, so the
		// launcher's connections are expected to fail.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		System.setProperty("sdc.server", "http://127.0.0.1:" + closed);
		prefs.edit().putBoolean("prefs_appValid", false).putLong("LastSUCheckTime", 0).commit();
		SoftDataCableMain main = launch();
		// Real time is given to the failing background request before the looper is idled; idling
		// alone would not wait for the other thread.
		Thread.sleep(1000);
		ShadowLooper.idleMainLooper();
		assertFalse(prefs.getBoolean("prefs_appValid", false));
		assertNull(main.dialog);
		// Even after the failed request the check time is recorded, while registration stays false
		// and no offer dialog appears.
		assertTrue(prefs.getLong("LastSUCheckTime", 0) > 0);
	}

	@Test
	public void uncaughtExceptionSchedulesRestartOfLauncher() {
		// The launch is expected to replace the default handler with a CrashRestarter that wraps
		// the recorder set in setUp.
		launch();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		assertTrue(handler instanceof CrashRestarter);
		RuntimeException crash = new RuntimeException("crash");
		// The handler is called directly instead of throwing, so the test thread keeps running to
		// check the effects.
		handler.uncaughtException(Thread.currentThread(), crash);
		assertSame(crash, handedOn);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(
				(AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertNotNull(alarm);
		assertEquals(SoftDataCableMain.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		// The restart alarm must trigger later than now, so the launcher is started again after a
		// delay.
		assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
	}

	@Test
	public void themeChangeRestylesLauncherPanelAndRecreatesSettings() {
		SoftDataCableMain main = launch();
		// The settings activity is built alongside the launcher so the same theme change can be
		// observed in both.
		ActivityController<SettingsPreference> settings = Robolectric.buildActivity(SettingsPreference.class).setup();
		SettingsPreference before = settings.get();
		View panel = main.findViewById(R.id.BottomPanelContent);
		// The constant states are compared because getDrawable returns a new Drawable object on
		// each call, while objects loaded from the same resource share one constant state.
		assertSame(app.getResources().getDrawable(R.drawable.abs__ab_bottom_solid_dark_holo).getConstantState(),
				panel.getBackground().getConstantState());

		// The commit alone is expected to restyle the launcher and recreate settings, with idling
		// letting any posted work run; nothing is called on either activity.
		prefs.edit().putString("prefs_theme_list", "darkholo").commit();
		ShadowLooper.idleMainLooper();
		assertSame(app.getResources().getDrawable(R.drawable.abs__ab_transparent_dark_holo).getConstantState(),
				panel.getBackground().getConstantState());
		// A different activity object from the controller shows that settings was recreated
		// instead of being updated in place.
		assertNotSame(before, settings.get());
		// After recreation, the summary is expected to be entry 1 of theme_list_prefs, the entry
		// matching the stored "darkholo" value.
		assertEquals(app.getResources().getStringArray(R.array.theme_list_prefs)[1],
				settings.get().findPreference("prefs_theme_list").getSummary());
	}

	/**
	 * A depth-first search of the view tree that matches a TextView only when its whole text
	 * equals the string, not when it merely contains it.
	 */
	private static boolean hasText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return true;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (hasText(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Copies the stream in 4096-byte chunks until read returns -1, then decodes the collected
	 * bytes as UTF-8.
	 */
	private static String read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; ) {
			out.write(buf, 0, n);
		}
		return out.toString("UTF-8");
	}

	/**
	 * Sends status 200 with the exact byte length as Content-Length, then closes the response
	 * body, which completes the exchange.
	 */
	private static void answer(com.sun.net.httpserver.HttpExchange ex, String body) throws java.io.IOException {
		byte[] bytes = body.getBytes("UTF-8");
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
