package com.norletor.filemanager.filedialog;

import android.os.Bundle;
import android.os.Message;

import com.norletor.filemanager.filedialog.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The worker thread of one file operation. It reports to the dialog's ProgressHandler: 20 start,
 * 25/26/27 the file being copied, 21 one item deleted, 23 a finished file, 28 a failed delete, 30
 * the failures, then 24 (copy, move), 29 (delete), 33 (rename) or 31 (cancelled); the size task
 * sends 32. In root mode deletes, moves and renames go through ShellCommands.
 */
class FileOperationTask extends Thread {
	static final int COPY = 0;
	static final int MOVE = 1;
	static final int DELETE = 2;
	static final int RENAME = 3;
	static final int SIZE = 4;

	final FileDialog dialog;
	final int operation;
	final List<String> sources;
	final List<String> names;
	final String target;
	final boolean rootMode;
	final ArrayList<String> failed = new ArrayList<String>();
	private volatile boolean cancelled;
	private volatile boolean background;

	FileOperationTask(FileDialog dialog, int operation, List<String> sources, List<String> names, String target) {
		this.dialog = dialog;
		this.operation = operation;
		this.sources = sources;
		this.names = names;
		this.target = target;
		rootMode = dialog.activity.isRootMode();
	}

	/**
	 * In the background no more progress is posted; the end of the task is.
	 */
	public void setBackground(boolean background) {
		this.background = background;
	}

	/**
	 * Stops after the current chunk; a running root process is killed.
	 */
	public void cancel() {
		cancelled = true;
		Process process = dialog.process;
		if (process != null) process.destroy();
	}

	@Override
	public void run() {
		if (operation == SIZE) {
			try {
				dialog.fileSize = FileUtils.formatSize(FileSizes.sizeOf(sources.get(0)));
			} catch (Exception e) {
				dialog.fileSize = "error";
			}
			dialog.handler.sendEmptyMessage(32);
			return;
		}
		send(20, operation == DELETE ? sources.size() : 0);
		for (int i = 0; i < sources.size() && !cancelled; i++) {
			File source = new File(sources.get(i));
			boolean ok;
			try {
				if (operation == DELETE) {
					ok = rootMode ? runRoot(dialog.activity.shellCommands.remove(source.getPath())) : delete(source);
					if (!ok) dialog.handler.sendEmptyMessage(28);
					send(21, 1);
				} else {
					File dest = new File(operation == RENAME ? source.getParent() : target, names.get(i));
					if (operation == COPY) ok = copy(source, dest);
					else ok = move(source, dest);
				}
			} catch (IOException e) {
				ok = false;
			}
			if (!ok && !cancelled) failed.add(source.getName());
		}
		if (!failed.isEmpty()) dialog.handler.sendEmptyMessage(30);
		if (cancelled) dialog.handler.sendEmptyMessage(31);
		else if (operation == DELETE) dialog.handler.sendEmptyMessage(29);
		else if (operation == RENAME) dialog.handler.sendEmptyMessage(33);
		else dialog.handler.sendEmptyMessage(24);
	}

	private void send(int what, int arg1) {
		dialog.handler.sendMessage(dialog.handler.obtainMessage(what, arg1, 0));
	}

	private boolean runRoot(Process process) {
		dialog.process = process;
		try {
			return process.waitFor() == 0;
		} catch (InterruptedException e) {
			return false;
		} finally {
			process.destroy();
			dialog.process = null;
		}
	}

	private boolean delete(File file) {
		File[] children = file.listFiles();
		if (children != null && !isLink(file)) {
			for (File child : children) {
				if (cancelled) return false;
				delete(child);
			}
		}
		return file.delete();
	}

	/**
	 * Moving onto itself does nothing. A rename within one volume is tried first, else the entry is
	 * copied and the source deleted.
	 */
	private boolean move(File source, File dest) throws IOException {
		if (same(source, dest)) return true;
		if (isInside(source, dest)) return false;
		if (rootMode) return runRoot(dialog.activity.shellCommands.move(source.getPath(), dest.getPath()));
		if (dest.exists() && !dest.isDirectory()) dest.delete();
		if (!dest.exists() && source.renameTo(dest)) {
			finished(dest);
			return true;
		}
		return copy(source, dest) && !cancelled && delete(source);
	}

	/**
	 * Copying onto itself does nothing; copying a folder into itself fails. An existing folder is
	 * merged into, an existing file replaced.
	 */
	private boolean copy(File source, File dest) throws IOException {
		if (same(source, dest)) return true;
		if (isInside(source, dest)) return false;
		if (source.isDirectory()) {
			if (!dest.isDirectory() && !dest.mkdirs()) return false;
			File[] children = source.listFiles();
			if (children == null) return false;
			boolean ok = true;
			for (File child : children) {
				if (cancelled) return false;
				ok &= copy(child, new File(dest, child.getName()));
			}
			return ok;
		}
		if (!background) {
			send(25, (int) source.length());
			send(26, 0);
			Bundle data = new Bundle();
			data.putString("fp", source.getPath());
			data.putString("tp", dest.getPath());
			Message message = dialog.handler.obtainMessage(27);
			message.setData(data);
			dialog.handler.sendMessage(message);
		}
		InputStream in = new FileInputStream(source);
		OutputStream out = null;
		try {
			out = new FileOutputStream(dest);
			byte[] buffer = new byte[65536];
			long done = 0;
			int n;
			while ((n = in.read(buffer)) != -1) {
				if (cancelled) break;
				out.write(buffer, 0, n);
				done += n;
				if (!background) send(26, (int) done);
			}
		} finally {
			in.close();
			if (out != null) out.close();
		}
		if (cancelled) {
			dest.delete();
			return false;
		}
		dest.setLastModified(source.lastModified());
		finished(dest);
		return true;
	}

	private void finished(File file) {
		Bundle data = new Bundle();
		data.putString("mf", file.getPath());
		Message message = dialog.handler.obtainMessage(23);
		message.setData(data);
		dialog.handler.sendMessage(message);
	}

	private static boolean same(File a, File b) throws IOException {
		return a.getCanonicalPath().equals(b.getCanonicalPath());
	}

	private static boolean isInside(File folder, File dest) throws IOException {
		return dest.getCanonicalPath().startsWith(folder.getCanonicalPath() + "/");
	}

	// A link to a folder is deleted itself, not what it points at.
	private static boolean isLink(File file) {
		try {
			File parent = file.getAbsoluteFile().getParentFile();
			return parent != null
					&& !new File(parent.getCanonicalFile(), file.getName()).equals(file.getCanonicalFile());
		} catch (IOException e) {
			return true;
		}
	}
}
