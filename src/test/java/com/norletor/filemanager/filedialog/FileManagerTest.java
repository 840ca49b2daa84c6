/*
 * Starts the file manager activity on its own and checks browsing, search, sorting, display
 * settings, special browse modes, menus, shared-file intents and the service handler's transfer
 * messages. Work posted to the main looper runs only when idle() is called, so the tests idle
 * after each action. The static idle and waitFor helpers are also used by the file-dialog tests.
 * waitFor also sleeps between idles, for work from other threads. Settings go through the same
 * SharedPreferences file the app reads, and several tests change them after start to see the
 * activity react.
 */
package com.norletor.filemanager.filedialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.norletor.apdatacable.A2AinviteFriend;
import com.norletor.apdatacable.ListItem;
import com.norletor.filemanager.filedialog.util.FileUtils;
import com.norletor.ftpservice.Defaults;
import com.norletor.softdatacable.R;
import com.norletor.softdatacable.SettingsPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The file manager tab, started alone as its tab host starts it. */
@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {
	/**
	 * The app's settings file; tests commit to it and expect the running activity to follow the
	 * change.
	 */
	private SharedPreferences settings;
	private File root;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The list loader runs at once; its result still arrives through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		settings = RuntimeEnvironment.getApplication().getSharedPreferences(Defaults.getSettingsName(),
				Defaults.getSettingsMode());
		settings.edit().putBoolean("pref_dpSilentMode", true).commit();
		// The storage dir, which the tab opens at by default, as the first test checks.
		root = new File(FileUtils.storageDir(RuntimeEnvironment.getApplication()));
	}

	private FileManager start(Intent intent) {
		FileManager fm = Robolectric.buildActivity(FileManager.class, intent).setup().get();
		idle();
		return fm;
	}

	private FileManager start() {
		return start(new Intent(Intent.ACTION_MAIN));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds (clicks arrive from a timer thread). */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 500 tries with a 10 ms sleep, about five seconds; the final assert makes a timeout
		// fail with "timed out" instead of passing silently.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/**
	 * Writes size zero bytes and sets the modification time, so tests control both the size and
	 * the date of each file.
	 */
	private static File file(File dir, String name, int size, long time) throws Exception {
		dir.mkdirs();
		File f = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(new byte[size]);
		}
		f.setLastModified(time);
		return f;
	}

	private static List<String> names(FileManager fm) {
		List<String> names = new ArrayList<String>();
		for (FileItem item : fm.getFileItems())
			names.add(item.getName());
		return names;
	}

	private static void click(FileManager fm, String name) throws InterruptedException {
		// The index in the item list is the adapter position, back row included.
		int position = names(fm).indexOf(name);
		assertTrue(name + " listed", position >= 0);
		fm.fileListView.performItemClick(null, position, position);
	}

	private static void menu(FileManager fm, int id) {
		// Calls the options handler directly with a fake item whose id is a plain number, not a
		// resource id.
		fm.onOptionsItemSelected(new RoboMenuItem(id));
		idle();
	}

	private void assertToast(FileManager fm, int text) {
		assertEquals(fm.getString(text), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void openTabEntersFoldersGoesUpAndOpensFiles() throws Exception {
		file(new File(root, "docs"), "note.txt", 5, 1000L);
		// Maps txt to text/plain so the intent for the opened file carries that type.
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
		FileManager fm = start();
		assertEquals(root.getAbsolutePath(), fm.getCurrentPath());
		assertTrue(names(fm).contains("docs"));

		click(fm, "docs");
		// Entering a folder completes asynchronously, so the test waits for both the new path and
		// its listing.
		waitFor(() -> fm.getCurrentPath().endsWith("/docs") && names(fm).contains("note.txt"));
		click(fm, "note.txt");
		waitFor(() -> shadowOf(fm).peekNextStartedActivity() != null);
		Intent view = shadowOf(fm).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		assertTrue(view.getData().getPath().endsWith("/docs/note.txt"));

		fm.findViewById(R.id.paste_parentFolder).performClick();
		idle();
		assertEquals(root.getAbsolutePath(), fm.getCurrentPath());
		assertTrue(names(fm).contains("docs"));
		// At the storage root, going up again is refused with a toast and the path does not
		// change.
		fm.findViewById(R.id.paste_parentFolder).performClick();
		assertToast(fm, R.string.topLevelFolder);
		assertEquals(root.getAbsolutePath(), fm.getCurrentPath());
		assertFalse(names(fm).contains(".."));

		// Below the top the first row goes up; it has no menu.
		click(fm, "docs");
		waitFor(() -> fm.getCurrentPath().endsWith("/docs") && names(fm).contains("note.txt"));
		assertEquals(FileItem.TYPE_BACK, fm.getFileItems().get(0).getType());
		// The listener returns false for the back row, so no menu opens.
		assertFalse(fm.fileListView.getOnItemLongClickListener().onItemLongClick(fm.fileListView, null, 0, 0));
		click(fm, "..");
		waitFor(() -> fm.getCurrentPath().equals(root.getAbsolutePath()) && names(fm).contains("docs"));
	}

	@Test
	public void searchThroughTheDialogListsMatchesBelowTheFolder() throws Exception {
		file(new File(root, "deep/er"), "Report-2024.txt", 1, 1000L);
		file(root, "other.txt", 1, 1000L);
		FileManager fm = start();
		// The button with this id opens the search dialog.
		fm.findViewById(R.id.menu_parentFolder).performClick();
		SearchDialog dialog = (SearchDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.searchedit)).setText("report");
		dialog.findViewById(R.id.searchok).performClick();
		String done = fm.getString(R.string.done_search, "report");
		// The search is over when the status shows the done text and searchState.active is false;
		// one more idle delivers the final list.
		waitFor(() -> done.equals(fm.statusText) && !fm.searchState.active);
		idle();
		// A back row and the single match: "report" finds Report-2024.txt two levels down, so the
		// default search ignores case and walks subfolders.
		assertEquals(2, fm.getFileItems().size());
		assertEquals(FileItem.TYPE_BACK, fm.getFileItems().get(0).getType());
		assertTrue(fm.getFileItems().get(1).getPath().endsWith("/deep/er/Report-2024.txt"));

		// The back row leaves the results.
		click(fm, "..");
		waitFor(() -> names(fm).contains("other.txt"));
		assertEquals(root.getAbsolutePath(), fm.getCurrentPath());

		fm.findViewById(R.id.menu_parentFolder).performClick();
		dialog = (SearchDialog) ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.searchok).performClick();
		// An empty keyword is refused with a toast.
		assertToast(fm, R.string.keyword_empty);
	}

	@Test
	public void searchPatterns() throws Exception {
		File dir = new File(root, "s");
		for (String name : new String[] { "abc.txt", "xABCx", "a-long-c", "ba-c", "a[b" })
			file(dir, name, 1, 1000L);
		FileManager fm = start();
		// Setting listPath directly makes the searches below start from dir without browsing
		// there.
		fm.listPath = dir.getAbsolutePath();
		// A plain keyword matches anywhere in the name and ignores case unless the case-sensitive
		// flag is set.
		assertEquals(List.of("abc.txt", "xABCx"), search(fm, "abc", false, false));
		assertEquals(List.of("abc.txt"), search(fm, "abc", false, true));
		// A star stands for any text; the whole name must match.
		assertEquals(List.of("a-long-c"), search(fm, "a*c", false, false));
		// "Search all" takes the keyword as a pattern as it is; a bad pattern finds nothing.
		assertEquals(List.of("ba-c"), search(fm, "b.-c", true, false));
		assertEquals(List.of(), search(fm, "a[", true, false));
		// Back leaves the results.
		fm.onBackPressed();
		// Back returns to the listing of dir.
		idle();
		assertTrue(names(fm).contains("ba-c"));
	}

	/**
	 * Runs the task on the test thread; its results reach the list only through main-looper
	 * messages, so the list is unchanged until idle. The back row is dropped and the rest is
	 * sorted, because the order of results is not under test.
	 */
	private static List<String> search(FileManager fm, String keyword, boolean all, boolean caseSensitive) {
		List<String> shown = names(fm);
		new SearchTask(fm, keyword, all, caseSensitive).run();
		// the list that the view shows changes only when the UI thread takes the search's messages
		assertEquals(shown, names(fm));
		idle();
		assertEquals(FileItem.TYPE_BACK, fm.getFileItems().get(0).getType());
		List<String> found = new ArrayList<String>(names(fm).subList(1, fm.getFileItems().size()));
		found.sort(null);
		return found;
	}

	@Test
	public void hostHandlesTransferMessagesOfEveryUser() {
		FileManager fm = start();
		ListItem a = new ListItem("A", "meid-a", null);
		ListItem b = new ListItem("B", "meid-b", null);
		// The clients are added directly so the handler can match each message to a user by meid.
		fm.connectedClients.add(a);
		fm.connectedClients.add(b);
		// an upload starts for both, then a push to each ends, each pair pending together
		for (int what : new int[] { 9, 11 }) {
			for (ListItem user : new ListItem[] { a, b }) {
				Bundle bundle = new Bundle();
				bundle.putString("meid", user.getValue());
				// Each message carries the user's meid in a Bundle, under the what code of the
				// outer loop.
				fm.serviceHandler.sendMessage(fm.serviceHandler.obtainMessage(what, bundle));
			}
			idle();
			// After the two what-9 messages each user has one pending transfer; after the what-11
			// messages both are back to zero, so each message changes only its own user.
			assertEquals("A after " + what, what == 9 ? 1 : 0, a.getCount());
			assertEquals("B after " + what, what == 9 ? 1 : 0, b.getCount());
		}
	}

	@Test
	public void sortPreferenceOrdersBothWays() throws Exception {
		File dir = new File(root, "sort");
		// Sizes and times are chosen so the name order is a, b, c, ascending size is b, c, a and
		// ascending time is a, c, b.
		file(dir, "a", 30, 1000000L);
		file(dir, "b", 10, 3000000L);
		file(dir, "c", 20, 2000000L);
		FileManager fm = start();
		fm.browseTo(dir.getAbsolutePath());
		idle();
		String[] expected = { "[.., a, b, c]", "[.., c, b, a]", "[.., a, c, b]", "[.., b, c, a]", "[.., b, c, a]", "[.., a, c, b]" };
		// Modes are set from 5 down to 0, each committed and then idled, so every change of the
		// setting must reorder the open list.
		for (int mode = 5; mode >= 0; mode--) {
			settings.edit().putString("prefs_sort_mode", "" + mode).commit();
			idle();
			assertEquals("mode " + mode, expected[mode], names(fm).toString());
		}
		// The sort button: size, each choice flips the direction.
		fm.findViewById(R.id.menu_sortMode).performClick();
		// The loop ended on mode 0; item 1 of the sort dialog then sorts by size ascending, b, c,
		// a, and picking it again flips to a, c, b.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		assertEquals("[.., b, c, a]", names(fm).toString());
		fm.findViewById(R.id.menu_sortMode).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		assertEquals("[.., a, c, b]", names(fm).toString());
	}

	@Test
	public void settingsSwitchGridAndHiddenFiles() throws Exception {
		file(root, ".secret", 1, 1000L);
		FileManager fm = start();
		// The tab starts as a list with dotfiles hidden.
		assertTrue(fm.fileListView instanceof ListView);
		assertFalse(names(fm).contains(".secret"));

		settings.edit().putString("prefs_dpBrowse_mode", "grid").commit();
		settings.edit().putBoolean("pref_dpShowHiddenFiles", true).commit();
		idle();
		assertTrue(fm.fileListView instanceof GridView);
		// 0 is View.VISIBLE: the grid replaces the list and is shown.
		assertEquals(0, fm.fileListView.getVisibility());
		assertTrue(names(fm).contains(".secret"));
		settings.edit().putString("prefs_dpBrowse_mode", "list").commit();
		// Switching back to list takes effect without an idle.
		assertTrue(fm.fileListView instanceof ListView);
	}

	@Test
	public void wholeStorageAndAppListRefuseCut() throws Exception {
		// A fake installed app gives the app list something to show.
		PackageInfo app = new PackageInfo();
		app.packageName = "com.example.viewer";
		app.applicationInfo = new android.content.pm.ApplicationInfo();
		app.applicationInfo.packageName = app.packageName;
		app.applicationInfo.sourceDir = "/data/app/viewer.apk";
		app.applicationInfo.nonLocalizedLabel = "Viewer";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
		FileManager fm = start();

		// Menu id 4 opens the whole filesystem at "/", which has no back row and cannot be left
		// upward.
		menu(fm, 4);
		assertEquals("/", fm.getCurrentPath());
		assertFalse(fm.getFileItems().isEmpty());
		assertFalse(names(fm).contains(".."));
		fm.findViewById(R.id.paste_parentFolder).performClick();
		assertToast(fm, R.string.topLevelFolder);

		// Menu id 5 switches to the app list, browse mode 2, where an app is named by its label
		// and its remote path is that label plus .apk.
		menu(fm, 5);
		assertEquals(2, fm.getBrowseMode());
		int viewer = names(fm).indexOf("Viewer");
		assertTrue(viewer >= 0);
		assertEquals("Viewer.apk", fm.getFileItems().get(viewer).getRemotePath());
		assertFalse(names(fm).contains(".."));
		// Cut is refused there with a not-supported toast.
		fm.findViewById(R.id.menu_cut).performClick();
		assertToast(fm, R.string.funcNotSupported);
	}

	@Test
	public void helpMenuSettingsButtonAndHints() throws Exception {
		FileManager fm = start();
		// In order, the help dialog's three items start the invite screen, a share chooser and a
		// view intent; the first is checked by class name, the others by action.
		String[] expected = { A2AinviteFriend.class.getName(), Intent.ACTION_CHOOSER, Intent.ACTION_VIEW };
		for (int i = 0; i < 3; i++) {
			menu(fm, 7);
			shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(i);
			Intent next = shadowOf(fm).getNextStartedActivity();
			assertEquals(expected[i], i == 0 ? next.getComponent().getClassName() : next.getAction());
		}
		// The button with this id opens the settings screen.
		fm.findViewById(R.id.menu_folderSearch).performClick();
		assertEquals(SettingsPreference.class.getName(),
				shadowOf(fm).getNextStartedActivity().getComponent().getClassName());
		// A long press on the sort button shows its title as a hint toast.
		fm.findViewById(R.id.menu_sortMode).performLongClick();
		assertToast(fm, R.string.sortTitleTxt);
	}

	@Test
	public void sharedFilesArriveListedAndSelected() throws Exception {
		File a = file(root, "shared1.jpg", 3, 1000L);
		File b = file(new File(root, "x"), "shared2.pdf", 3, 1000L);
		// The GETFILES action with a list of paths opens the tab on just those files, selected,
		// with the multi-select bar shown.
		Intent intent = new Intent("com.norletor.filemanager.action.GETFILES");
		ArrayList<String> paths = new ArrayList<String>(List.of(a.getPath(), b.getPath()));
		intent.putStringArrayListExtra("com.norletor.filemanager.action.GETFILES.ADDR", paths);
		FileManager fm = start(intent);
		// Only the two files are listed, with no back row, though they come from different
		// folders.
		assertEquals("[shared1.jpg, shared2.pdf]", names(fm).toString());
		assertEquals(2, fm.getSelectedCount());
		// 0 is View.VISIBLE.
		assertEquals(0, fm.multiMenuBar.getVisibility());
		// With no phone connected the push button says so.
		fm.findViewById(R.id.menu_directPush).performClick();
		assertToast(fm, R.string.noUsersConnected);
	}
}
