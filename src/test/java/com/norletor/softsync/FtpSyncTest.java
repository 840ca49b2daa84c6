package com.norletor.softsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.norletor.softdatacable.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** "Sync now" to a PC over FTP, and the codes a failed run stores. */
@RunWith(RobolectricTestRunner.class)
public class FtpSyncTest extends SyncTestBase {

	private ActivityController<AutoSyncStatusView> status(int id, int viewType) {
		Intent intent = new Intent(app, AutoSyncStatusView.class)
				.putExtra("syncStatus_taskId", id).putExtra("syncStatus_taskName", "pc")
				.putExtra("syncStatus_viewType", viewType);
		return Robolectric.buildActivity(AutoSyncStatusView.class, intent).setup();
	}

	private String text(AutoSyncStatusView view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void syncNowUploadsMissingFilesShowsTheLogAndStoresIt() throws Exception {
		startPc("pc", "secret");
		write(new File(storage, "DCIM/a.txt"), "hello");
		write(new File(storage, "DCIM/sub/b.txt"), "bee");
		final int id = addTask("pc", 0, "127.0.0.1", port, "pc", "secret",
				storage + "/DCIM@!@", 0, 1, 0);
		File remote = new File(storage, deviceName() + "/DCIM");

		final AutoSyncStatusView view = status(id, 1).get();
		waitFor(() -> task(id).getResult() == 1 && view.isStopped());
		assertEquals("hello", read(new File(remote, "a.txt")));
		assertEquals("bee", read(new File(remote, "sub/b.txt")));
		String log = text(view, R.id.syncStatusLogTxt);
		assertTrue(log, log.contains(app.getString(R.string.autoSyncLogConnectSuccess)));
		assertTrue(log, log.contains(app.getString(R.string.autoSyncLogUploadingFile) + " a.txt"));
		assertTrue(log, log.contains(app.getString(R.string.autoSyncLogSyncLocalComplete)));
		assertEquals("100%", text(view, R.id.syncStatus_progress_percentTxt));
		assertTrue(text(view, R.id.syncStatusTitle).startsWith(app.getString(R.string.syncingFileTxt)));
		assertEquals(0, task(id).getProgress());

		// a second run skips what has the same name and size, and sends a changed file again
		write(new File(remote, "a.txt"), "old");
		SyncTask again = runWorker(id);
		assertEquals(1, again.getResult());
		assertEquals("hello", read(new File(remote, "a.txt")));
		// a chosen folder that is gone is passed over, and the next one is still sent
		write(new File(remote, "a.txt"), "old");
		int gone = addTask("gone", 0, "127.0.0.1", port, "pc", "secret",
				storage + "/Gone@!@" + storage + "/DCIM@!@", 0, 1, 0);
		assertEquals(1, runWorker(gone).getResult());
		assertEquals("hello", read(new File(remote, "a.txt")));

		// the stored log of that run, from the task menu's "log"
		AutoSyncStatusView logView = status(id, 0).get();
		String stored = text(logView, R.id.syncStatusLogTxt);
		assertTrue(stored, stored.contains(app.getString(R.string.autoSyncLogUploadingFile) + " a.txt"));
		assertTrue(stored, stored.contains(app.getString(R.string.autoSyncLogSkipFile) + " \"b.txt\""));
	}

	@Test
	public void stopAbortsTheRun() throws Exception {
		startPc(null, null);
		for (int i = 0; i < 200; i++) {
			write(new File(storage, "Music/f" + i + ".txt"), "x" + i);
		}
		final int id = addTask("pc", 0, "127.0.0.1", port, "", "", storage + "/Music@!@", 0, 1, 0);
		status(id, 0); // the log screen first: the run's screen then comes up at once
		Intent intent = new Intent(app, AutoSyncStatusView.class).putExtra("syncStatus_taskId", id)
				.putExtra("syncStatus_viewType", 1);
		ActivityController<AutoSyncStatusView> controller =
				Robolectric.buildActivity(AutoSyncStatusView.class, intent);
		final AutoSyncStatusView view = controller.get();
		// the user taps Stop while the run reports its first steps
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent log) {
				if (log.getStringExtra("syncTaskLogDetail").contains(" f")) {
					view.onOptionsItemSelected(new ActionMenuItem(view, 0, 1, 0, 1, "Stop"));
				}
			}
		}, new IntentFilter("com.norletor.softdatacable.syncTaskLog_" + id));
		controller.setup();
		assertEquals(app.getString(R.string.abortSyncTask), ShadowToast.getTextOfLatestToast());
		waitFor(() -> task(id).getResult() != 4);
		// the upload loop ends at the next file, and the run is stored as aborted
		assertTrue(new File(storage, deviceName() + "/Music").list().length < 200);
		assertEquals(2, task(id).getResult());
		assertEquals(12, task(id).getProgress());
	}

	@Test
	public void failedRunsStoreTheirErrorCodes() throws Exception {
		startPc("pc", "secret");
		write(new File(storage, "DCIM/a.txt"), "hello");
		String folders = storage + "/DCIM@!@";

		// a refused login leaves the client connected; the next step fails (not logged in)
		int wrong = addTask("wrong", 0, "127.0.0.1", port, "pc", "bad", folders, 0, 1, 0);
		SyncTask failed = runWorker(wrong);
		assertEquals(2, failed.getResult());
		assertEquals(5, failed.getProgress());

		// no FTP server listening there: 6 (I/O)
		int closed = addTask("closed", 0, "127.0.0.1", 1, "", "", folders, 0, 1, 0);
		assertEquals(6, runWorker(closed).getProgress());

		// no network at all: 11; mobile network for a Wi-Fi-only task: 10
		int ok = addTask("ok", 0, "127.0.0.1", port, "pc", "secret", folders, 0, 1, 0);
		network(-1);
		assertEquals(11, runWorker(ok).getProgress());
		network(ConnectivityManager.TYPE_MOBILE);
		assertEquals(10, runWorker(ok).getProgress());
		assertEquals(2, task(ok).getResult());
		assertTrue(!new File(storage, deviceName()).exists());
	}
}
