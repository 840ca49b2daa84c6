/*
 * Runs the AutoSync screens and worker end to end against cloud stores kept in local folders, and
 * checks the copied files and the stored results. signIn opens the AutoSync tab, taps "new task",
 * picks a target in the dialog, and builds the AutoSyncNew form from the intent that was started.
 * saveTask then waits for the quota line, names the task, returns a chosen folder, saves, and
 * reads back the new task's id. The tests call signIn before saveTask, then run SyncThread through
 * runWorker and compare files under the roots that SyncTestBase set.
 */
package com.norletor.softsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.microsoft.live.LiveOperation;
import com.norletor.softdatacable.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** Signing in to OneDrive or Baidu, seeing the quota, saving a task and syncing to the cloud. */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest extends SyncTestBase {

	/** From the tab's "new task" button, chooses a target and returns the form it opens. */
	private AutoSyncNew signIn(int target) {
		AutoSyncView view = Robolectric.buildActivity(AutoSyncView.class).setup().get();
		view.findViewById(R.id.autoSyncNewTaskBtn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(target);
		// The dialog's click only queues the start of the next screen, so the looper must run
		// before getNextStartedActivity can see it.
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(view).getNextStartedActivity();
		return Robolectric.buildActivity(AutoSyncNew.class, next).setup().get();
	}

	/** Shows the quota, then saves a task for the DCIM folder and returns its id. */
	private int saveTask(final AutoSyncNew form, String name) throws Exception {
		// The quota loads in the background, so saving waits until the line shows the quota text
		// and not the loading text.
		waitFor(() -> text(form, R.id.autoSyncQuotaTxt).startsWith(app.getString(R.string.quotaTxt)));
		assertTrue(text(form, R.id.autoSyncQuotaTxt).contains(app.getString(R.string.availTxt)));
		((EditText) form.findViewById(R.id.taskNameEditTxt)).setText(name);
		Intent chosen = new Intent().putStringArrayListExtra("syncChosedDir",
				new ArrayList<String>(Arrays.asList(storage + "/DCIM")));
		form.findViewById(R.id.autoSyncNewTapLocalBtn).performClick();
		// The local-folder button starts a picker for a result. Here that same intent is answered
		// with RESULT_OK and a one-entry "syncChosedDir" list.
		shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent,
				Activity.RESULT_OK, chosen);
		// A menu item with id 1 titled "Save" is sent. isFinishing being true afterwards shows
		// that the form accepted the save.
		form.onOptionsItemSelected(new ActionMenuItem(form, 0, 1, 0, 1, "Save"));
		assertTrue(form.isFinishing());
		return newestTaskId();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void oneDriveSignInQuotaTaskAndSync() throws Exception {
		write(new File(storage, "DCIM/a.txt"), "hello");
		write(new File(storage, "DCIM/sub/b.txt"), "bee");
		write(new File(storage, "DCIM/.hidden"), "no");
		int id = saveTask(signIn(1), "drive");
		assertEquals(10, task(id).getMode());

		SyncTask done = runWorker(id);
		assertEquals(1, done.getResult());
		// Uploads land under root/deviceName()/full storage path/DCIM. For storage "/sdcard", that
		// is root/<device>/sdcard/DCIM.
		File remote = new File(System.getProperty("onedrive.root"), deviceName() + storage + "/DCIM");
		assertEquals("hello", read(new File(remote, "a.txt")));
		assertEquals("bee", read(new File(remote, "sub/b.txt")));
		assertFalse(new File(remote, ".hidden").exists());

		// a second run finds the folders and skips what is already there
		write(new File(remote, "a.txt"), "old");
		// Sizes decide which files are sent again. "old" (3 bytes) differs from "hello" (5 bytes),
		// so a.txt is sent again. "BEE" has the same 3 bytes as "bee", so b.txt is skipped and
		// stays upper case.
		write(new File(remote, "sub/b.txt"), "BEE");
		assertEquals(1, runWorker(id).getResult());
		assertEquals("hello", read(new File(remote, "a.txt")));
		assertEquals("BEE", read(new File(remote, "sub/b.txt")));
	}

	@Test
	public void baiduSignInQuotaTaskAndSync() throws Exception {
		write(new File(storage, "DCIM/a.txt"), "hello");
		write(new File(storage, "DCIM/sub/b.txt"), "bee");
		int id = saveTask(signIn(2), "pan");
		// The sign-in completes at once and stores the token and user name in the settings before
		// the task is saved.
		assertTrue(prefs().getString("baidu_auth", null) != null);
		assertTrue(prefs().getString("baidu_name", null) != null);
		assertEquals(1, task(id).getMode());

		assertEquals(1, runWorker(id).getResult());
		// The Baidu layout adds "apps/softdatacable/" in front of the same device and storage path
		// used for OneDrive.
		File remote = new File(System.getProperty("baidu.pcs.root"),
				"apps/softdatacable/" + deviceName() + storage + "/DCIM");
		assertEquals("hello", read(new File(remote, "a.txt")));
		assertEquals("bee", read(new File(remote, "sub/b.txt")));

		// without the stored token the run fails with 1001
		prefs().edit().remove("baidu_auth").commit();
		// With "baidu_auth" removed, the run stores result 2 and progress 1001.
		SyncTask failed = runWorker(id);
		assertEquals(2, failed.getResult());
		assertEquals(1001, failed.getProgress());
	}

	@Test
	public void failedQuotaShowsItsErrorNotZeroSizes() throws Exception {
		// the Baidu store cannot be reached
		File offline = clouds.newFile("offline");
		// This overrides the folder from setUpBase with a path that TemporaryFolder made as a
		// plain file. BaiduPCSClient.quota cannot make a folder there and throws "cannot reach
		// <path>", which the form shows as the quota text.
		System.setProperty("baidu.pcs.root", offline.getPath());
		final AutoSyncNew pan = signIn(2);
		waitFor(() -> !text(pan, R.id.autoSyncQuotaTxt).equals(app.getString(R.string.loadingTxt)));
		assertEquals("cannot reach " + offline, text(pan, R.id.autoSyncQuotaTxt));

		// OneDrive answers with an error object
		final AutoSyncNew drive = signIn(1);
		// The form's own quota load must finish first; otherwise it could overwrite the error
		// shown below.
		waitFor(() -> text(drive, R.id.autoSyncQuotaTxt).startsWith(app.getString(R.string.quotaTxt)));
		final JSONObject error = new JSONObject("{\"error\": {\"message\": \"over quota\"}}");
		QuotaInfo info = new QuotaInfo();
		// The listener chain is built by hand so that OneDrive's reply can be an error object. The
		// form should show the error's message, not sizes of zero.
		new QuotaOperationListener(new QuotaAuthListener(new QuotaTask(drive, null, drive.uiHandler, 10),
				info), info).onComplete(new LiveOperation() {
			public JSONObject getResult() {
				return error;
			}
		});
		// The listener posts its text to the main thread, so the looper must run before the text
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("over quota", text(drive, R.id.autoSyncQuotaTxt));
	}
}
