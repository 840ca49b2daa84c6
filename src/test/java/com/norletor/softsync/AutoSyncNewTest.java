/*
 * Exercises the new-task form. The tests cover the Test button against a local FTP server started
 * through SyncTestBase, the checks Save makes, the folder picker opened for a result, and the task
 * row a successful save writes. Fields are typed through fill, Test and Save are triggered through
 * the view and onOptionsItemSelected, and each outcome is read from the latest toast. The picker
 * fills its listing asynchronously, so every step in it waits with waitFor for the entry it needs.
 */
package com.norletor.softsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.norletor.ftpservice.Defaults;
import com.norletor.softdatacable.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** A new PC task, its connection test, the folder picker and saving. */
@RunWith(RobolectricTestRunner.class)
public class AutoSyncNewTest extends SyncTestBase {

	/**
	 * The form under test; test() and save() act on it, so each test assigns it before using them.
	 */
	private AutoSyncNew form;

	private void fill(String name, String host, String port, String user, String password) {
		((EditText) form.findViewById(R.id.taskNameEditTxt)).setText(name);
		((EditText) form.findViewById(R.id.remoteAddrEditTxt)).setText(host);
		((EditText) form.findViewById(R.id.remotePortEditTxt)).setText(port);
		((EditText) form.findViewById(R.id.loginNameEditTxt)).setText(user);
		((EditText) form.findViewById(R.id.loginPwdEditTxt)).setText(password);
	}

	/** Taps Test and returns the message the user sees. */
	private String test(String host, String port, String password) throws Exception {
		fill("pc", host, port, "pc", password);
		// Reset first, so the toast read below comes from this tap and not an earlier one.
		ShadowToast.reset();
		form.findViewById(R.id.autoSyncNewTestButton).performClick();
		// The check is over when connectingFlag clears; only then is its toast there to read.
		waitFor(() -> !form.connectingFlag);
		return ShadowToast.getTextOfLatestToast().toString();
	}

	private void save() {
		// Calls Save through a menu item with id 1, the same way the edit test in AutoSyncViewTest
		// saves.
		form.onOptionsItemSelected(new ActionMenuItem(form, 0, 1, 0, 1, "Save"));
	}

	@Test
	public void testButtonReportsEachOutcome() throws Exception {
		startPc("pc", "secret");
		form = Robolectric.buildActivity(AutoSyncNew.class).setup().get();
		String p = "" + port;
		assertEquals(app.getString(R.string.syncInvalidUser), test("127.0.0.1", p, "wrong"));
		// A name under .invalid never resolves, and nothing answers on port 1 on the loopback, yet
		// both give the host-unknown message, so only its prefix is checked.
		assertTrue(test("nosuchhost.invalid", p, "secret").startsWith(app.getString(R.string.syncHostUnknown)));
		assertTrue(test("127.0.0.1", "1", "secret").startsWith(app.getString(R.string.syncHostUnknown)));
		// 70000 is above the largest TCP port, 65535, and is rejected with its own message.
		assertEquals(app.getString(R.string.syncInvalidPort), test("127.0.0.1", "70000", "secret"));
		assertEquals(app.getString(R.string.inputRemoteAddr), test("", p, "secret"));
		Button button = (Button) form.findViewById(R.id.autoSyncNewTestButton);
		// The button's label changes only on success, so it is checked both before and after.
		assertFalse(app.getString(R.string.syncValidateSuccess).equals(button.getText().toString()));
		assertEquals(app.getString(R.string.syncValidateSuccess), test("127.0.0.1", p, "secret"));
		assertEquals(app.getString(R.string.syncValidateSuccess), button.getText().toString());
	}

	@Test
	public void picksUpToThreeFoldersAndSavesTheTask() throws Exception {
		for (String name : Arrays.asList("A", "B", "C", "D")) {
			// Four folders, one more than the picker accepts.
			new File(storage, name).mkdirs();
		}
		form = Robolectric.buildActivity(AutoSyncNew.class).setup().get();
		// Save checks the task name first, then the local folder.
		fill("", "127.0.0.1", "", "", "");
		save();
		assertEquals(app.getString(R.string.syncTaskNameEmpty), ShadowToast.getTextOfLatestToast());
		fill("Backup", "127.0.0.1", "", "", "");
		save();
		assertEquals(app.getString(R.string.syncTaskLocalFolderEmpty), ShadowToast.getTextOfLatestToast());

		// the picker starts at "/" (storage roots only) and goes down to the storage folder
		form.findViewById(R.id.autoSyncNewTapLocalBtn).performClick();
		// The picker request is reused both to build the picker and later to deliver its result to
		// the form.
		Intent request = shadowOf(form).getNextStartedActivityForResult().intent;
		// The storage path split into components without its leading slash, for example
		// /a/b/storage gives a, b and storage, one click each from the picker root.
		String[] parts = storage.getPath().substring(1).split("/");
		ArrayList before = Defaults.getStorageDir();
		// Narrowed to the first path component only while the picker is built, then restored for
		// the rest of the run.
		Defaults.setStorageDir(new ArrayList<String>(Arrays.asList(parts[0])));
		final AutoSyncFile picker = Robolectric.buildActivity(AutoSyncFile.class, request).setup().get();
		Defaults.setStorageDir(before);
		final ListView list = picker.getListView();
		for (final String part : parts) {
			// Each level loads asynchronously, so the click waits until the entry is listed.
			waitFor(() -> position(picker, part) >= 0);
			list.performItemClick(null, position(picker, part), 0);
		}
		waitFor(() -> position(picker, "D") >= 0);
		for (String name : Arrays.asList("A", "B", "C", "D")) {
			// getView builds a fresh row bound to that position, so clicking its checkbox toggles
			// that entry.
			View row = picker.adapter.getView(position(picker, name), null, list);
			row.findViewById(R.id.syncitem_checkBox).performClick();
		}
		// The fourth check is refused with this toast, leaving A, B and C chosen.
		assertEquals(app.getString(R.string.syncMaxDirAllowed), ShadowToast.getTextOfLatestToast());
		// Item id 100 on the action mode is the Accept action, which sets the picker's result.
		new ActionModeCallback(picker).onActionItemClicked(picker.actionMode,
				new ActionMenuItem(picker, 0, 100, 0, 1, "Accept"));
		Intent chosen = shadowOf(picker).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		ArrayList<String> dirs = chosen.getStringArrayListExtra("syncChosedDir");
		// Sorted because the order of the returned folders is not fixed by the picker.
		Collections.sort(dirs);
		assertEquals(Arrays.asList(storage + "/A", storage + "/B", storage + "/C"), dirs);

		// Delivering the picker's result gives the form its local folders.
		shadowOf(form).receiveResult(request, Activity.RESULT_OK, chosen);
		((CheckBox) form.findViewById(R.id.syncWifiCheckBox)).setChecked(false);
		// With Wi-Fi unchecked, the save asks for a network to be chosen.
		save();
		assertEquals(app.getString(R.string.syncChooseNetwork), ShadowToast.getTextOfLatestToast());
		((CheckBox) form.findViewById(R.id.syncWifiCheckBox)).setChecked(true);
		save();
		assertEquals(app.getString(R.string.syncSaveTaskSuccess), ShadowToast.getTextOfLatestToast());
		assertTrue(form.isFinishing());
		SyncTask saved = task(newestTaskId());
		assertEquals("Backup", saved.getTaskName());
		// The port field was left empty, yet the saved task has port 21.
		assertEquals(21, saved.getRemotePort());
		// Local folders are stored joined with the @!@ separator, three of them here.
		assertEquals(3, saved.getLocalFolder().split("@!@").length);
		assertTrue(saved.getLocalFolder().contains(storage + "/A@!@"));
		assertEquals(1, saved.getSyncWifi());
	}

	private static int position(AutoSyncFile picker, String name) {
		// Returns the index of the entry with that name in the picker's current list, or -1 while
		// it is not listed, which waitFor tests for.
		for (int i = 0; i < picker.items.size(); i++) {
			if (((LocalEntry) picker.items.get(i)).getName().equals(name)) {
				return i;
			}
		}
		return -1;
	}
}
