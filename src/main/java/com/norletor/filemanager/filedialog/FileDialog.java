package com.norletor.filemanager.filedialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.norletor.filemanager.filedialog.util.DialogBuilder;
import com.norletor.filemanager.filedialog.util.FileUtils;
import com.norletor.softdatacable.R;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The file operations of the file manager, by the action codes of execute(): 0 open, 1 open as,
 * 2 copy, 3 cut, 4 paste, 5 delete, 6 rename, 7 properties (the order of longClickListMenu), 12 / 13
 * copy / cut the selection, 15 / 16 new folder / new file. The item is the one set through
 * setName/setPosition/setPath/setRemotePath; delete takes the selection instead, unless the row's
 * menu asks. Copying, moving, deleting and renaming run on a FileOperationTask that reports to a
 * ProgressHandler.
 */
public class FileDialog {
	final FileManager activity;
	final ProgressHandler handler;

	String fileName;
	String filePath;
	String remotePath;
	int position;
	// The menu of a long-pressed row: while it shows, Delete takes that row and not the selection.
	ContextMenuDialog rowMenu;

	EditText nameInput;
	boolean createFolder;
	volatile Process process;

	ProgressDialog progressDialog;
	Dialog resultDialog;
	TextView infoView;
	String infoPrefix;
	volatile String fileSize;

	boolean inOperation;
	boolean runInBackground;
	FileOperationTask task;

	// The clipboard: what copy or cut picked, and the names the copies get.
	final ArrayList<String> clipPaths = new ArrayList<String>();
	final ArrayList<String> clipNames = new ArrayList<String>();
	boolean clipCut;

	// The paste being checked for name conflicts, item by item, before its task starts.
	ArrayList<String> pasteNames;
	int pasteIndex;
	String pasteTarget;

	public FileDialog(FileManager fileManager) {
		activity = fileManager;
		handler = new ProgressHandler(this);
	}

	public void setName(String name) {
		fileName = name;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void setPath(String path) {
		filePath = path;
	}

	public void setRemotePath(String path) {
		remotePath = path;
	}

	public void execute(Object object, int action) {
		switch (action) {
		case 0:
			if (position < activity.getFileItems().size()) activity.openItem(activity.getFileItems().get(position));
			break;
		case 1:
			new AlertDialog.Builder(activity).setTitle(fileName)
					.setItems(R.array.fd_openAsTypes, new OpenFileClickListener(this)).show();
			break;
		case 2:
		case 3:
			if (action == 3 && activity.getBrowseMode() == 2) {
				Toast.makeText(activity, activity.getString(R.string.funcNotSupported), Toast.LENGTH_SHORT).show();
				break;
			}
			clipPaths.clear();
			clipNames.clear();
			clipPaths.add(filePath);
			// An app is copied under its label rather than its APK's file name.
			clipNames.add(activity.getBrowseMode() == 2 && remotePath != null ? remotePath : fileName);
			clipCut = action == 3;
			break;
		case 12:
		case 13:
			clipPaths.clear();
			clipNames.clear();
			for (Object index : activity.getSelectedPositions()) {
				int i = ((Integer) index).intValue();
				if (i >= activity.getFileItems().size()) continue;
				FileItem item = activity.getFileItems().get(i);
				clipPaths.add(item.getPath());
				clipNames.add(activity.getBrowseMode() == 2 && item.getRemotePath() != null ? item.getRemotePath()
						: item.getName());
			}
			clipCut = action == 13;
			break;
		case 4:
			paste();
			break;
		case 5:
			ArrayList<String> paths = new ArrayList<String>();
			if (activity.getSelectedCount() > 0 && (rowMenu == null || !rowMenu.isShowing())) {
				for (Object index : activity.getSelectedPositions()) {
					int i = ((Integer) index).intValue();
					if (i < activity.getFileItems().size()) paths.add(activity.getFileItems().get(i).getPath());
				}
				activity.clearSelection();
			} else {
				paths.add(filePath);
			}
			startTask(FileOperationTask.DELETE, paths, null, null);
			break;
		case 6:
			nameInput = new EditText(activity);
			nameInput.setText(fileName);
			DialogBuilder.createInputDialog(activity, null, nameInput).setTitle(R.string.fd_rename)
					.setPositiveButton(android.R.string.ok, new RenameInputListener(this))
					.setNegativeButton(android.R.string.cancel, new ClearInputClickListener(this)).show();
			break;
		case 7:
			showProperties();
			break;
		case 15:
		case 16:
			createFolder = action == 15;
			nameInput = new EditText(activity);
			DialogBuilder.createInputDialog(activity, null, nameInput)
					.setTitle(createFolder ? R.string.menuNewDir : R.string.fd_newFile)
					.setPositiveButton(android.R.string.ok, new CreateFileClickListener(this))
					.setNegativeButton(android.R.string.cancel, new ClearInputClickListener(this)).show();
			break;
		default:
			break;
		}
	}

	/**
	 * Pastes the clipboard into the current folder. Each name that already exists there is first
	 * put to the user (RenameClickListener); the task starts once all are settled.
	 */
	void paste() {
		if (clipPaths.isEmpty()) {
			Toast.makeText(activity, activity.getString(R.string.fd_clipboardEmpty), Toast.LENGTH_SHORT).show();
			return;
		}
		pasteTarget = activity.getCurrentPath();
		pasteNames = new ArrayList<String>(clipNames);
		pasteIndex = 0;
		checkConflicts();
	}

	private void checkConflicts() {
		while (pasteIndex < pasteNames.size()) {
			fileName = pasteNames.get(pasteIndex);
			if (new File(pasteTarget, fileName).exists()) {
				showConflictDialog();
				return;
			}
			pasteIndex++;
		}
		List<String> sources = new ArrayList<String>(clipPaths);
		if (startTask(clipCut ? FileOperationTask.MOVE : FileOperationTask.COPY, sources, pasteNames, pasteTarget)
				&& clipCut) {
			clipPaths.clear();
			clipNames.clear();
		}
		pasteNames = null;
	}

	private void showConflictDialog() {
		new AlertDialog.Builder(activity).setTitle(fileName + activity.getString(R.string.existed))
				.setItems(R.array.fd_conflictChoices, new RenameClickListener(this))
				.setNegativeButton(android.R.string.cancel, new ResetClickListener(this)).setCancelable(false).show();
	}

	/**
	 * Goes on after a name conflict with fileName: kept as it was, it replaces the existing entry;
	 * changed, it is checked again.
	 */
	void proceed() {
		if (pasteNames == null) return;
		boolean renamed = !fileName.equals(pasteNames.get(pasteIndex));
		pasteNames.set(pasteIndex, fileName);
		if (!renamed) pasteIndex++;
		checkConflicts();
	}

	/**
	 * Drops the paste waiting on a name conflict, and the clipboard with it.
	 */
	void reset(Object object) {
		pasteNames = null;
		clipPaths.clear();
		clipNames.clear();
		clipCut = false;
	}

	void rename(String name) {
		List<String> sources = new ArrayList<String>();
		sources.add(filePath);
		List<String> names = new ArrayList<String>();
		names.add(name);
		startTask(FileOperationTask.RENAME, sources, names, null);
	}

	private boolean startTask(int operation, List<String> sources, List<String> names, String target) {
		if (inOperation) {
			Toast.makeText(activity, activity.getString(R.string.fd_busy), Toast.LENGTH_SHORT).show();
			return false;
		}
		inOperation = true;
		runInBackground = false;
		task = new FileOperationTask(this, operation, sources, names, target);
		task.start();
		return true;
	}

	void createProgressDialog() {
		progressDialog = new ProgressDialog(activity);
		progressDialog.setProgressStyle(android.app.ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle(titleOf(task));
		progressDialog.setCancelable(false);
		TaskDialogClickListener listener = new TaskDialogClickListener(this);
		progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, activity.getString(R.string.fd_background), listener);
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), listener);
	}

	private int titleOf(FileOperationTask task) {
		if (task == null) return R.string.fd_working;
		switch (task.operation) {
		case FileOperationTask.COPY:
			return R.string.fd_copying;
		case FileOperationTask.MOVE:
			return R.string.fd_moving;
		case FileOperationTask.DELETE:
			return R.string.fd_deleting;
		default:
			return R.string.fd_working;
		}
	}

	/**
	 * In root mode the task runs shell processes: a spinner with a button that kills the running one.
	 */
	void startRootTask() {
		progressDialog = new ProgressDialog(activity);
		progressDialog.setTitle(titleOf(task));
		progressDialog.setMessage(activity.getString(R.string.fd_working));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.fd_stop),
				new DestroyClickListener(this));
		progressDialog.show();
	}

	void prepareResultDialog() {
		String[] names = task.failed.toArray(new String[task.failed.size()]);
		resultDialog = new AlertDialog.Builder(activity).setTitle(R.string.fd_failed)
				.setItems(names, new NoOpClickListener(this))
				.setPositiveButton(android.R.string.ok, new DismissClickListener(this)).create();
	}

	/**
	 * A file written by an operation is handed to the media scanner.
	 */
	void handleFile(String path) {
		if (path == null || path.length() == 0) return;
		activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
	}

	private void showProperties() {
		File file = new File(filePath);
		infoPrefix = activity.getString(R.string.fd_name) + "\t\t\t" + fileName + "\n"
				+ activity.getString(R.string.fd_path) + "\t\t\t" + filePath + "\n"
				+ activity.getString(R.string.fd_modified) + "\t\t\t"
				+ DateFormat.getDateTimeInstance().format(new Date(file.lastModified())) + "\n";
		fileSize = null;
		infoView = new TextView(activity);
		infoView.setPadding(20, 10, 20, 10);
		infoView.setText(infoPrefix + activity.getString(R.string.fileSizeTxt) + "\t\t\t…");
		new AlertDialog.Builder(activity).setTitle(R.string.fd_properties).setView(infoView)
				.setPositiveButton(android.R.string.ok, new DismissClickListener(this)).show();
		List<String> sources = new ArrayList<String>();
		sources.add(filePath);
		new FileOperationTask(this, FileOperationTask.SIZE, sources, null, null).start();
	}

	/**
	 * The end of a task (24 copy or move, 29 delete, 31 cancelled, 33 rename): its dialog goes and
	 * the folder is listed again.
	 */
	static void finishTask(FileDialog dialog, int what) {
		if (dialog.progressDialog != null) {
			dialog.progressDialog.dismiss();
			dialog.progressDialog = null;
		}
		dialog.runInBackground = false;
		dialog.inOperation = false;
		dialog.activity.browseTo(dialog.activity.getCurrentPath());
	}
}
