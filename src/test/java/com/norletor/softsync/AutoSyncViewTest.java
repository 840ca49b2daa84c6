/*
 * Covers the AutoSync tab activity. The tests check the grid shown with no tasks, the task list
 * and its rows, and the per-row menu. They also check the resume pass over runs left with result
 * 4, the bottom buttons, and the theme preference. Tasks are written through SyncTestBase and
 * TaskDatabase before the activity is built or resumed, and outcomes are read from views, started
 * intents and the database.
 */
package com.norletor.softsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.norletor.softdatacable.HelpActivity;
import com.norletor.softdatacable.HelpWebView;
import com.norletor.softdatacable.R;
import com.norletor.softdatacable.SettingsPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The AutoSync tab's list, its row menu and its theme. */
@RunWith(RobolectricTestRunner.class)
public class AutoSyncViewTest extends SyncTestBase {

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Clicks the first row, picks the given item from the dialog that opens and returns the next
	 * activity started; for the delete item the return value is not used.
	 */
	private Intent rowMenu(AutoSyncView view, int item) {
		view.getListView().performItemClick(null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		return shadowOf(view).getNextStartedActivity();
	}

	@Test
	public void showsTheGridWithoutTasksAndOneRowPerTask() {
		ActivityController<AutoSyncView> controller = Robolectric.buildActivity(AutoSyncView.class).setup();
		AutoSyncView view = controller.get();
		GridView grid = (GridView) view.findViewById(R.id.autoSyncMainAdGrid);
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.autoSyncMainView).getVisibility());
		// With no tasks the grid holds four entries, and its first one opens the new-task form.
		assertEquals(4, grid.getAdapter().getCount());
		grid.performItemClick(null, 0, 0);
		assertEquals(AutoSyncNew.class.getName(),
				shadowOf(view).getNextStartedActivity().getComponent().getClassName());

		int id = addTask("Photos", 0, "127.0.0.1", 2121, "pc", "pw", "/sdcard/DCIM@!@", 2, 1, 1);
		TaskDatabase db = new TaskDatabase(app).open();
		// Result 1 with the current time, which the row's status later shows as success.
		db.updateResult(id, 1, System.currentTimeMillis(), "1");
		db.close();
		// the same instance opens again after close
		assertEquals(1, db.open().getTasks().size());
		db.close();
		// Pausing and resuming makes the activity reload the list, which replaces the grid.
		controller.pause().resume();
		assertEquals(View.GONE, grid.getVisibility());
		assertEquals(View.VISIBLE, view.findViewById(R.id.autoSyncMainView).getVisibility());
		View row = view.getListAdapter().getView(0, null, view.getListView());
		assertEquals("Photos", text(row, R.id.synctask_name));
		assertTrue(text(row, R.id.synctask_remoteAddr).endsWith("127.0.0.1"));
		assertTrue(text(row, R.id.synctask_localFolder).contains("/sdcard/DCIM"));
		// Schedule 2 shows the third entry of syncOption_array after the label.
		assertTrue(text(row, R.id.synctask_schedule).endsWith(
				app.getResources().getStringArray(R.array.syncOption_array)[2]));
		// With both network flags set, both labels are shown, joined by a comma.
		assertTrue(text(row, R.id.synctask_network).endsWith(app.getString(R.string.autosyncWifiOnly)
				+ ", " + app.getString(R.string.autosyncMobileOnly)));
		assertTrue(text(row, R.id.synctask_status).contains(app.getString(R.string.autosyncSuccessTxt)));
	}

	@Test
	public void rowMenuBrowsesShowsLogEditsAndDeletes() {
		int id = addTask("pc", 0, "127.0.0.1", 2121, "pc", "pw", "/sdcard/DCIM@!@", 0, 1, 0);
		AutoSyncView view = Robolectric.buildActivity(AutoSyncView.class).setup().get();

		// Item 4 browses the remote host through an ACTION_VIEW ftp URL.
		Intent browse = rowMenu(view, 4);
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("ftp://127.0.0.1:21", browse.getDataString());
		// Item 3 opens the log with view type 0 and this task's id.
		Intent log = rowMenu(view, 3);
		assertEquals(0, log.getIntExtra("syncStatus_viewType", -1));
		assertEquals(id, log.getIntExtra("syncStatus_taskId", -1));

		// Item 1 opens the form in modify mode; saving rewrites the same row, so the new name is
		// stored and the password kept.
		Intent edit = rowMenu(view, 1);
		assertEquals(1, edit.getIntExtra("syncModify", 0));
		AutoSyncNew form = Robolectric.buildActivity(AutoSyncNew.class, edit).setup().get();
		EditText name = (EditText) form.findViewById(R.id.taskNameEditTxt);
		assertEquals("pc", name.getText().toString());
		assertEquals("2121", ((EditText) form.findViewById(R.id.remotePortEditTxt)).getText().toString());
		name.setText("laptop");
		form.onOptionsItemSelected(new ActionMenuItem(form, 0, 1, 0, 1, "Save"));
		assertTrue(form.isFinishing());
		assertEquals("laptop", task(id).getTaskName());
		assertEquals("pw", task(id).getRemotePwd());

		// delete asks first; the last task gone, the grid comes back
		rowMenu(view, 2);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(task(id));
		assertEquals(View.VISIBLE, view.findViewById(R.id.autoSyncMainAdGrid).getVisibility());
		assertEquals(0, view.getListAdapter().getCount());
	}

	@Test
	public void resumeMarksInterruptedRunsFailed() {
		// Result 4 with the last field holding a process id string; 999999 is taken not to be this
		// process.
		int foreign = addTask("a", 0, "h", 21, "", "", "/x@!@", 0, 1, 0);
		TaskDatabase db = new TaskDatabase(app).open();
		db.updateResult(foreign, 4, 1L, "999999");
		db.close();
		// Setup resumes the view, and the resume pass turns that row into result 2.
		Robolectric.buildActivity(AutoSyncView.class).setup();
		assertEquals(2, task(foreign).getResult());

		// with no network, every running task is stopped with code 11
		db = new TaskDatabase(app).open();
		db.updateResult(foreign, 4, 1L, "" + android.os.Process.myPid());
		db.close();
		// network(-1) leaves no network, so even a row carrying this process's id is stopped, with
		// progress 11.
		network(-1);
		Robolectric.buildActivity(AutoSyncView.class).setup();
		assertEquals(2, task(foreign).getResult());
		assertEquals(11, task(foreign).getProgress());
	}

	@Test
	public void summaryHelpAndSettingsOpenTheirScreens() {
		AutoSyncView view = Robolectric.buildActivity(AutoSyncView.class).setup().get();
		// Buttons and screens pair up by index.
		int[] buttons = { R.id.autoSyncSumLayout, R.id.action_autoSynchelpBtn, R.id.action_autoSyncsettingsBtn };
		Class<?>[] screens = { HelpWebView.class, HelpActivity.class, SettingsPreference.class };
		for (int i = 0; i < buttons.length; i++) {
			view.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(),
					shadowOf(view).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void themeSettingRestylesTheTab() {
		AutoSyncView view = Robolectric.buildActivity(AutoSyncView.class).setup().get();
		View main = view.findViewById(R.id.autosyncMainView);
		// The light selector is the default background.
		assertEquals(R.drawable.screen_background_selector_light,
				shadowOf(main.getBackground()).getCreatedFromResId());
		// The view follows the preference at once without being rebuilt; darkholo also darkens the
		// bottom bar.
		prefs().edit().putString("prefs_theme_list", "darkholo").commit();
		assertEquals(R.drawable.screen_background_selector_dark,
				shadowOf(main.getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.abs__ab_bottom_solid_dark_holo, shadowOf(view.findViewById(
				R.id.sdcSyncViewBottomAb).getBackground()).getCreatedFromResId());
		// legacy switches the main view to the bgall drawable.
		prefs().edit().putString("prefs_theme_list", "legacy").commit();
		assertEquals(R.drawable.bgall, shadowOf(main.getBackground()).getCreatedFromResId());
	}
}
