/*
 * Drives file operations of the file manager activity along the paths a user takes: context menu
 * entries chosen by grid position, bar buttons, and alert dialogs for name clashes and typed
 * names. Each test writes files under two sibling folders of the storage dir, browses between them
 * and starts an operation. It then waits for the operation handler's task thread and its
 * inOperation flag before it checks the disk. The helpers share the activity in fm and call idle()
 * after each step to run the work posted to the main looper.
 */
package com.norletor.filemanager.filedialog;

import static com.norletor.filemanager.filedialog.FileManagerTest.idle;
import static com.norletor.filemanager.filedialog.FileManagerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.norletor.filemanager.filedialog.util.FileUtils;
import com.norletor.ftpservice.Defaults;
import com.norletor.softdatacable.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** The file operations of the file manager tab (FileDialog), driven through its menus and bars. */
@RunWith(RobolectricTestRunner.class)
public class FileDialogTest {
	private FileManager fm;
	/**
	 * Both folders are created under the storage dir in setUp, and each test writes only into
	 * them.
	 */
	private File src;
	private File dst;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Committed synchronously so the setting is already stored when the activity is built.
		RuntimeEnvironment.getApplication().getSharedPreferences(Defaults.getSettingsName(), Defaults.getSettingsMode())
				.edit().putBoolean("pref_dpSilentMode", true).commit();
		File root = new File(FileUtils.storageDir(RuntimeEnvironment.getApplication()));
		src = new File(root, "src");
		dst = new File(root, "dst");
		src.mkdirs();
		dst.mkdirs();
		// Built with ACTION_MAIN, the plain start of the tab, then idled so the first listing is
		// delivered.
		fm = Robolectric.buildActivity(FileManager.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		idle();
	}

	/** Waits for the running operation to end and the folder to be listed again. */
	private void finish() throws InterruptedException {
		// A null task means nothing was started and only the flag is awaited; otherwise join gives
		// its thread up to five seconds, then waitFor pumps the looper until inOperation is
		// cleared after the relisting.
		FileOperationTask task = fm.operationHandler.task;
		if (task != null) task.join(5000);
		waitFor(() -> !fm.operationHandler.inOperation);
	}

	private static File write(File file, String text) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes("UTF-8"));
		}
		return file;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	private void browse(File folder) {
		fm.browseTo(folder.getPath());
		idle();
	}

	/**
	 * Linear scan of the current listing that returns the first match; a missing row fails with
	 * its name in the message.
	 */
	private int indexOf(String name) {
		for (int i = 0; i < fm.getFileItems().size(); i++)
			if (fm.getFileItems().get(i).getName().equals(name)) return i;
		throw new AssertionError(name + " not listed");
	}

	/** Long-presses the named item and picks an entry of the context menu. */
	private void menu(String name, int entry) {
		int position = indexOf(name);
		// Calls the long-click listener directly; it must return true, meaning it handled the
		// press and opened the menu dialog.
		assertTrue(fm.fileListView.getOnItemLongClickListener().onItemLongClick(fm.fileListView, null, position, position));
		Dialog menu = ShadowDialog.getLatestDialog();
		assertTrue(menu instanceof ContextMenuDialog);
		GridView grid = (GridView) menu.findViewById(R.id.gridview);
		ListAdapter items = grid.getAdapter();
		// The menu has eight entries; as these tests use them, entry 2 copies, 3 cuts, 4 pastes
		// into the current folder, 5 deletes, 6 renames and 7 shows properties.
		assertEquals(8, items.getCount());
		grid.performItemClick(null, entry, entry);
		// Picking an entry must dismiss the menu; its action then runs on the following idle.
		assertFalse(menu.isShowing());
		idle();
	}

	private void click(int id) {
		fm.findViewById(id).performClick();
		idle();
	}

	private static AlertDialog latestAlert() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void enter(String text) {
		AlertDialog dialog = latestAlert();
		((EditText) findInput(dialog.getWindow().getDecorView())).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Depth-first search that returns the first EditText, or null when the tree has none, in which
	 * case enter fails with a NullPointerException.
	 */
	private static View findInput(View view) {
		if (view instanceof EditText) return view;
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findInput(group.getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	public void contextMenuCopyThenPasteElsewhereWithProgress() throws Exception {
		write(new File(src, "a.txt"), "hello");
		browse(src);
		// Copy fills the clipboard, which swaps the main bar for the paste bar.
		menu("a.txt", 2);
		assertEquals(View.VISIBLE, fm.pasteMenuBar.getVisibility());
		browse(dst);
		// Pasting in dst runs the copy; the source file must still exist afterwards.
		click(R.id.menu_paste);
		finish();
		assertEquals("hello", read(new File(dst, "a.txt")));
		assertTrue(new File(src, "a.txt").exists());
		boolean progressShown = false;
		// Every dialog shown during the test is scanned, because the progress dialog may be gone
		// by now; it must be a ProgressDialog titled with the copying text.
		for (Dialog d : ShadowDialog.getShownDialogs())
			progressShown |= d instanceof ProgressDialog
					&& fm.getString(R.string.fd_copying).equals(shadowOf((AlertDialog) d).getTitle().toString());
		assertTrue(progressShown);
		// After the operation the main bar is back and the copied file is listed, as indexOf
		// throws otherwise.
		assertEquals(View.VISIBLE, fm.mainMenuBar.getVisibility());
		indexOf("a.txt");
	}

	@Test
	public void cutOntoAClashAsksRenameOrKeep() throws Exception {
		write(new File(src, "a.txt"), "new");
		write(new File(dst, "a.txt"), "old");
		browse(src);
		menu("a.txt", 3);
		browse(dst);
		click(R.id.menu_paste);
		// Item 0 of the clash dialog renames: the pasted file becomes a(2).txt beside the kept old
		// one, and the cut removes the source.
		shadowOf(latestAlert()).clickOnItem(0);
		finish();
		assertEquals("old", read(new File(dst, "a.txt")));
		assertEquals("new", read(new File(dst, "a(2).txt")));
		assertFalse(new File(src, "a.txt").exists());

		write(new File(src, "a.txt"), "newer");
		browse(src);
		menu("a.txt", 2);
		browse(dst);
		menu("a.txt", 4);
		// The paste comes from the clashing row's own menu; item 1 keeps the name, so the copy
		// overwrites dst/a.txt.
		shadowOf(latestAlert()).clickOnItem(1);
		finish();
		assertEquals("newer", read(new File(dst, "a.txt")));
	}

	@Test
	public void deleteRenameNewFolderNewFileAndProperties() throws Exception {
		write(new File(src, "gone.txt"), "x");
		write(new File(src, "old.txt"), "0123456789");
		browse(src);
		menu("gone.txt", 5);
		finish();
		assertFalse(new File(src, "gone.txt").exists());

		menu("old.txt", 6);
		// Rename opens a text prompt, and enter types the new name and presses OK.
		enter("new.txt");
		finish();
		assertTrue(new File(src, "new.txt").exists());
		assertFalse(new File(src, "old.txt").exists());
		indexOf("new.txt");

		// New asks first for the kind: item 0 makes a folder and item 1 a file, then a name prompt
		// follows.
		click(R.id.menu_newFolder);
		shadowOf(latestAlert()).clickOnItem(0);
		idle();
		enter("folder");
		assertTrue(new File(src, "folder").isDirectory());
		click(R.id.menu_newFolder);
		shadowOf(latestAlert()).clickOnItem(1);
		idle();
		enter("note.txt");
		assertTrue(new File(src, "note.txt").isFile());
		// 35 bytes in the nested file make up the 35 B that the folder's properties must report.
		write(new File(src, "folder/inner.bin"), "0123456789abcdefghijklmnopqrstuvwxy");

		menu("folder", 7);
		// The size is computed in the background; fileSize becomes non-null when it is ready.
		waitFor(() -> fm.operationHandler.fileSize != null);
		assertTrue(latestAlert().isShowing());
		String info = fm.operationHandler.infoView.getText().toString();
		// The text must name the folder and end with the size label, three tabs and the total that
		// includes the nested file; info is the failure message.
		assertTrue(info, info.contains("folder") && info.endsWith(fm.getString(R.string.fileSizeTxt) + "\t\t\t35 B"));
	}

	@Test
	public void multiSelectCopyCutAndDelete() throws Exception {
		write(new File(src, "1.txt"), "one");
		write(new File(src, "2.txt"), "two");
		write(new File(src, "3.txt"), "three");
		browse(src);
		click(R.id.menu_multiMode);
		// The back row is not selected.
		fm.fileListView.performItemClick(null, 0, 0);
		select("1.txt", "2.txt");
		click(R.id.menu_copy);
		// The cart counter shows the two items just copied.
		assertEquals("2", ((TextView) fm.findViewById(R.id.cartNumber)).getText().toString());
		browse(dst);
		click(R.id.menu_paste);
		finish();
		assertTrue(new File(dst, "1.txt").exists() && new File(dst, "2.txt").exists());

		browse(src);
		click(R.id.menu_multiMode);
		select("2.txt", "3.txt");
		click(R.id.menu_cut);
		browse(dst);
		click(R.id.menu_paste);
		// Only 2.txt clashes with the earlier copy; item 1 keeps its name and overwrites it, and
		// 3.txt pastes without a dialog.
		shadowOf(latestAlert()).clickOnItem(1);
		finish();
		assertEquals("three", read(new File(dst, "3.txt")));
		assertFalse(new File(src, "2.txt").exists() || new File(src, "3.txt").exists());

		click(R.id.menu_multiMode);
		select("1.txt", "3.txt");
		// A row's menu deletes that row, the bar's Delete the selection.
		menu("2.txt", 5);
		finish();
		assertFalse(new File(dst, "2.txt").exists());
		assertTrue(new File(dst, "1.txt").exists() && new File(dst, "3.txt").exists());
		// select waits for exactly two selected items, which holds only if the relisting after the
		// row delete left nothing selected.
		select("1.txt", "3.txt");
		click(R.id.menu_delete);
		finish();
		assertFalse(new File(dst, "1.txt").exists() || new File(dst, "3.txt").exists());
	}

	/**
	 * Taps each named row, then waits until the selected count equals the number of names, since
	 * taps are handled asynchronously.
	 */
	private void select(String... names) throws InterruptedException {
		for (String name : names) {
			int position = indexOf(name);
			fm.fileListView.performItemClick(null, position, position);
		}
		waitFor(() -> fm.getSelectedCount() == names.length);
	}

	@Test
	public void nameConflictRules() throws Exception {
		write(new File(src, "a.txt"), "a");
		write(new File(src, "a(2).txt"), "a2");
		new File(src, "sub").mkdirs();
		browse(src);
		// Pasting into the same folder: rename asks again while the new name is taken.
		menu("a.txt", 2);
		// Pasting the copy into its own folder makes a.txt clash with itself.
		menu("a.txt", 4);
		assertEquals("a.txt" + fm.getString(R.string.existed), shadowOf(latestAlert()).getTitle().toString());
		// Rename proposes a(2).txt, which also exists, so the dialog asks again for that name; the
		// second rename appends to the whole base name and gives a(2)(2).txt.
		shadowOf(latestAlert()).clickOnItem(0);
		assertEquals("a(2).txt" + fm.getString(R.string.existed), shadowOf(latestAlert()).getTitle().toString());
		shadowOf(latestAlert()).clickOnItem(0);
		finish();
		assertEquals("a", read(new File(src, "a(2)(2).txt")));
		assertEquals("a2", read(new File(src, "a(2).txt")));
		// Keeping the name of the file itself leaves it whole.
		menu("a.txt", 4);
		shadowOf(latestAlert()).clickOnItem(1);
		finish();
		assertEquals("a", read(new File(src, "a.txt")));
		// Cancel drops the paste and the clipboard.
		menu("a.txt", 4);
		latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		menu("a.txt", 4);
		// With the clipboard dropped, paste only shows the empty-clipboard toast.
		assertEquals(fm.getString(R.string.fd_clipboardEmpty), ShadowToast.getTextOfLatestToast());
		// A folder is not copied into itself: the failure is listed.
		menu("sub", 2);
		browse(new File(src, "sub"));
		click(R.id.menu_paste);
		finish();
		// Copying sub into itself leaves it empty, and the failure dialog's first row is the
		// folder's name.
		assertEquals(0, new File(src, "sub").list().length);
		AlertDialog failures = (AlertDialog) fm.operationHandler.resultDialog;
		assertTrue(failures.isShowing());
		assertEquals("sub", failures.getListView().getAdapter().getItem(0));
	}
}
