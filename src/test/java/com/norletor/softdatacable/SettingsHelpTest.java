/*
 * Robolectric tests of the settings screen, the help screens and the hotspot guide. Settings tests
 * check that preference summaries follow stored values, and that input boxes reject bad input with
 * a dismissable error dialog and save good input with a toast. After the hotspot network is
 * cleared in settings, a later createWifiConfiguration builds a new one. click imitates a tap on a
 * preference row through the screen's root adapter. submit builds on click, typing into the
 * dialog's EditTexts in view-tree order and pressing OK. rejects and saves then check the error
 * dialog's title or the latest toast. The help tests cover which asset page each row opens, the
 * locale folder, spinner hiding, back through page history, the report, comment and share rows,
 * and the what's-new badge.
 */
package com.norletor.softdatacable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.norletor.apdatacable.ApDataCableGuide;
import com.norletor.ftpservice.Defaults;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Settings, help and the hotspot guide; a hotspot network cleared in PrefWifiBox is made anew. */
@RunWith(RobolectricTestRunner.class)
public class SettingsHelpTest {
	/**
	 * The same preference file the settings and help activities use, so values written here are
	 * what they read.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences(Defaults.getSettingsName(),
			Defaults.getSettingsMode());

	@Test
	public void settingsShowSummariesAndUpdateThemOnChange() {
		// Values are stored before the activity is built so the first summaries come from them.
		// For example, "legacy" maps to theme_list_prefs entry 2, "syncphone" to the file tab
		// label, and sort mode "3" to sort name 3. The nickname is shown in parentheses before the
		// fixed summary text.
		prefs.edit().putString("prefs_theme_list", "legacy").putString("pref_startup", "syncphone")
				.putInt("pref_defaultPort", 2121).putString("directpush_username", "Bob")
				.putString("prefs_dpBrowse_mode", "grid").putString("prefs_sort_mode", "3").commit();
		SettingsPreference s = Robolectric.buildActivity(SettingsPreference.class).setup().get();
		String[] sortNames = app.getResources().getStringArray(R.array.pref_sortMode_name);
		assertEquals(app.getResources().getStringArray(R.array.theme_list_prefs)[2], summary(s, "prefs_theme_list"));
		assertEquals(app.getString(R.string.tabFileTxt), summary(s, "pref_startup"));
		assertEquals("2121", summary(s, "pref_defaultPort"));
		assertEquals("(Bob) " + app.getString(R.string.pref_dpNickSummary), summary(s, "directpush_username"));
		assertEquals(app.getString(R.string.pref_dpBrowse_grid), summary(s, "prefs_dpBrowse_mode"));
		assertEquals(sortNames[3], summary(s, "prefs_sort_mode"));

		// These changes come after creation, so the summaries must be updated by a change
		// listener, not only set in onCreate.
		prefs.edit().putString("pref_startup", "autosync").putString("prefs_dpBrowse_mode", "list")
				.putString("prefs_sort_mode", "5").commit();
		assertEquals(app.getString(R.string.tabAutoTxt), summary(s, "pref_startup"));
		assertEquals(app.getString(R.string.pref_dpBrowse_list), summary(s, "prefs_dpBrowse_mode"));
		assertEquals(sortNames[5], summary(s, "prefs_sort_mode"));
	}

	@Test
	public void boxesRejectBadInputWithDismissableErrorAndSaveGoodInput() {
		SettingsPreference s = Robolectric.buildActivity(SettingsPreference.class).setup().get();
		// Port 1024 is rejected while 65535 is saved below, so the accepted range excludes 1024
		// and includes 65535. An empty port is rejected too.
		rejects(s, "pref_defaultPort", R.string.portErrTitle, "1024");
		rejects(s, "pref_defaultPort", R.string.portErrTitle, "");
		// A user name with an empty password is rejected. The hotspot key "abc1234" has 7
		// characters and is rejected, while the 8-character "abc12345" is saved below.
		rejects(s, "pref_security_userpwd", R.string.securityErrTitle, "bob", "");
		rejects(s, "directpush_username", R.string.nickErrorTitle, "bob!");
		rejects(s, "pref_hotspot", R.string.securityErrTitle, "my-net", "abc1234");

		saves(s, "pref_defaultPort", R.string.portSavedTxt, "65535");
		assertEquals(65535, prefs.getInt("pref_defaultPort", 0));
		saves(s, "pref_security_userpwd", R.string.securitySaved, "bob", "secret1");
		assertEquals("secret1", prefs.getString("PasswordPref", null));
		// Saving a user and password is also expected to switch SecurityOnPref on.
		assertTrue(prefs.getBoolean("SecurityOnPref", false));
		saves(s, "directpush_username", R.string.nickSavedTxt, "Bob 2");
		assertEquals("Bob 2", prefs.getString("directpush_username", null));
		saves(s, "pref_hotspot", R.string.securitySaved, "my-net", "abc12345");
		assertEquals("my-net", prefs.getString("ssid", null));
	}

	@Test
	public void clearedHotspotNetworkIsRegenerated() {
		SettingsPreference s = Robolectric.buildActivity(SettingsPreference.class).setup().get();
		// Empty name and key are accepted and stored as an empty SSID, which is the cleared state
		// the next step starts from.
		saves(s, "pref_hotspot", R.string.securitySaved, "", "");
		assertEquals("", prefs.getString("ssid", null));
		// Building the Softdatacable activity and asking for a configuration is expected to
		// generate a non-empty SSID and an 8-character key, and to write the new SSID back to
		// preferences.
		WifiConfiguration config = Robolectric.buildActivity(Softdatacable.class).setup().get()
				.createWifiConfiguration();
		assertFalse(config.SSID.isEmpty());
		assertEquals(8, config.preSharedKey.length());
		assertEquals(config.SSID, prefs.getString("ssid", null));
	}

	@Test
	public void settingsLinksMenuAndUp() {
		SettingsPreference s = Robolectric.buildActivity(SettingsPreference.class).setup().get();
		// Each link row opens a page activity whose extra_title names the page, which is how the
		// page to load is identified.
		click(s, "pref_about");
		assertEquals(app.getString(R.string.help_about), nextStarted().getStringExtra("extra_title"));
		click(s, "pref_library");
		assertEquals(app.getString(R.string.pref_libraryTitle), nextStarted().getStringExtra("extra_title"));
		click(s, "pref_pp");
		assertEquals(app.getString(R.string.pref_ppTitle), nextStarted().getStringExtra("extra_title"));
		click(s, "pref_share");
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// Sharing goes through a chooser, so the subject is read from the wrapped intent in
		// EXTRA_INTENT.
		assertEquals(app.getString(R.string.shareSubject),
				((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_SUBJECT));

		// The options menu is built into a RoboMenu; item id 1 is expected to open HelpActivity,
		// and the home item is expected to finish settings.
		RoboMenu menu = new RoboMenu(s);
		s.onCreateOptionsMenu(menu);
		s.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(1));
		assertEquals(HelpActivity.class.getName(), nextStarted().getComponent().getClassName());
		shadowOf(s).clickMenuItem(android.R.id.home);
		assertTrue(s.isFinishing());
	}

	@Test
	public void helpRowsOpenTheirPagesInEnglish() {
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		// rows and pages are parallel arrays: clicking row i must open page i. Under the default
		// test locale, the pages come from the "en" asset folder.
		int[] rows = { R.id.helpHowtoPcLayout, R.id.helpHowtoPhoneLayout, R.id.helpAutoSyncLayout,
				R.id.helpHowtoShareLayout, R.id.helpHowToFaqLayout, R.id.helpAboutLayout, R.id.helpWhatsNewLayout };
		String[] pages = { "help_syncpc", "help_syncphone", "help_autosync", "help_superinvitation", "help_faq",
				"help_about", "help_whatsnew" };
		for (int i = 0; i < rows.length; i++) {
			help.findViewById(rows[i]).performClick();
			// The started intent is fed into a real HelpWebView so the URL it loads during
			// creation can be checked.
			HelpWebView page = Robolectric.buildActivity(HelpWebView.class, nextStarted()).setup().get();
			assertEquals("file:///android_asset/en/" + pages[i] + ".html",
					shadowOf((WebView) page.findViewById(R.id.helpWebView)).getLastLoadedUrl());
		}
	}

	@Test
	public void helpPageInChineseHidesSpinnerWhenLoadedAndBackWalksHistory() {
		// The locale is restored in finally right after the build, before any assertion, so a
		// failure cannot leave the CHINA locale set for other tests. Only creation needs it, since
		// that is when the URL is chosen.
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.CHINA);
		HelpWebView page;
		try {
			page = Robolectric.buildActivity(HelpWebView.class,
					new Intent(app, HelpWebView.class).putExtra("extra_title", app.getString(R.string.help_faq)))
					.setup().get();
		} finally {
			Locale.setDefault(locale);
		}
		WebView web = (WebView) page.findViewById(R.id.helpWebView);
		// The Chinese locale selects the "cn" asset folder.
		assertEquals("file:///android_asset/cn/help_faq.html", shadowOf(web).getLastLoadedUrl());
		assertTrue(spinnerShown(page.getWindow().getDecorView()));
		// Progress 100 is expected to hide the spinner; idling lets any posted hide run before the
		// check.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		ShadowLooper.idleMainLooper();
		assertFalse(spinnerShown(page.getWindow().getDecorView()));

		// the user follows a link on the page
		shadowOf(web).pushEntryToHistory("file:///android_asset/cn/help_faq.html");
		shadowOf(web).pushEntryToHistory("file:///android_asset/cn/help_about.html");
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		page.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(page.isFinishing());
		page.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(page.isFinishing());
	}

	@Test
	public void helpReportCommentShareAndWhatsNewBadge() throws Exception {
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		help.findViewById(R.id.helpHowToReportIssueLayout).performClick();
		Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The subject embeds today's date as MM-dd-yyyy, so the test formats the current date the
		// same way. The body is expected to contain the device model.
		assertEquals(app.getString(R.string.issueReportTxt, new SimpleDateFormat("MM-dd-yyyy").format(new Date())),
				mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("\nPhone model: " + Build.MODEL));

		help.findViewById(R.id.helpCommentLayout).performClick();
		// The comment row opens the store page for result, as the launcher's vote prompt does.
		ShadowActivity.IntentForResult store = shadowOf(help).getNextStartedActivityForResult();
		assertEquals("market://details?id=com.norletor.softdatacable", store.intent.getDataString());
		help.findViewById(R.id.helpShareLayout).performClick();
		assertEquals(app.getString(R.string.shareContent),
				((Intent) nextStarted().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

		// The badge shows until the what's-new row is clicked. A new HelpActivity then hides it,
		// so the seen state must outlive the first instance.
		assertEquals(View.VISIBLE, help.findViewById(R.id.whatsnewImg).getVisibility());
		help.findViewById(R.id.helpWhatsNewLayout).performClick();
		HelpActivity again = Robolectric.buildActivity(HelpActivity.class).setup().get();
		assertEquals(View.GONE, again.findViewById(R.id.whatsnewImg).getVisibility());
	}

	@Test
	public void guideButtonsCloseItOrOpenSettings() {
		// The guide is started with an SSID extra. Dismiss only finishes it, while the SSID button
		// opens settings and then finishes.
		Intent intent = new Intent(app, ApDataCableGuide.class).putExtra("adc_guide_ssid", "sdc-abcde");
		Activity guide = Robolectric.buildActivity(ApDataCableGuide.class, intent).setup().get();
		guide.findViewById(R.id.wallUserBtn_Dismiss).performClick();
		assertTrue(guide.isFinishing());
		guide = Robolectric.buildActivity(ApDataCableGuide.class, intent).setup().get();
		guide.findViewById(R.id.wallUserBtn_Ssid).performClick();
		assertEquals(SettingsPreference.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(guide.isFinishing());
	}

	/** Opens the box as a tap on its row does, types the fields in order and presses OK. */
	private static AlertDialog submit(SettingsPreference s, String key, String... fields) {
		// The cast holds only for keys whose preference is a DialogPreference, as all keys passed
		// to submit are.
		DialogPreference box = (DialogPreference) click(s, key);
		List<EditText> inputs = new ArrayList<EditText>();
		// Fields are matched to EditTexts in depth-first view order, so for two-field boxes the
		// first value goes to the first box, such as the user name, and the second to the second.
		collect(box.getDialog().getWindow().getDecorView(), inputs);
		for (int i = 0; i < fields.length; i++) {
			inputs.get(i).setText(fields[i]);
		}
		((AlertDialog) box.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the error dialog or toast posted by the OK handler appear before the latest
		// dialog is read.
		ShadowLooper.idleMainLooper();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void rejects(SettingsPreference s, String key, int title, String... fields) {
		AlertDialog error = submit(s, key, fields);
		assertEquals(key, app.getString(title), shadowOf(error).getTitle().toString());
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The error dialog must close on its own positive button, leaving the settings screen
		// usable.
		assertFalse(error.isShowing());
	}

	private void saves(SettingsPreference s, String key, int toast, String... fields) {
		// The toast record is reset first so an earlier test's toast cannot satisfy the check.
		ShadowToast.reset();
		submit(s, key, fields);
		assertEquals(key, app.getString(toast), ShadowToast.getTextOfLatestToast());
	}

	private static Preference click(SettingsPreference s, String key) {
		PreferenceScreen screen = s.getPreferenceScreen();
		Preference p = s.findPreference(key);
		// Walks every adapter position and compares items by identity. The click is dispatched
		// with only the position set, which is how the screen maps a tap to its preference.
		for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
			if (screen.getRootAdapter().getItem(i) == p) {
				screen.onItemClick(null, null, i, 0);
			}
		}
		return p;
	}

	private static void collect(View v, List<EditText> out) {
		if (v instanceof EditText) {
			out.add((EditText) v);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/**
	 * isShown also checks that every ancestor is visible, so a spinner inside a hidden parent
	 * counts as not shown.
	 */
	private static boolean spinnerShown(View v) {
		if (v instanceof ProgressBar && v.isShown()) {
			return true;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (spinnerShown(((ViewGroup) v).getChildAt(i))) {
					return true;
				}
			}
		}
		return false;
	}

	private static CharSequence summary(SettingsPreference s, String key) {
		return s.findPreference(key).getSummary();
	}

	/**
	 * Reads from the application's started-activity list, because pages and choosers are started
	 * through the app rather than one activity's shadow.
	 */
	private Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}
}
