/*
 * Static helpers for slash-separated path strings, size labels, stream copying and choosing the
 * folder for received files. Every helper except storageDir works on strings or streams alone.
 * storageDir reads a setting, queries storage, and creates folders and a help file.
 */
package com.norletor.filemanager.filedialog.util;

import android.content.Context;
import android.os.Environment;

import com.norletor.ftpservice.Defaults;
import com.norletor.softdatacable.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

import com.common.util.DeviceUtils;

public class FileUtils {
	public FileUtils() {
	}

	/**
	 * Puts suffix before the last dot: ("a.tar.gz", "(2)") gives "a.tar(2).gz". With no dot, or only
	 * a leading dot as in ".bashrc", suffix is appended at the end.
	 */
	public static String insertBeforeExtension(String name, String suffix) {
		int i = name.lastIndexOf(".");
		if (i != -1 && i != 0) {
			return name.substring(0, i) + suffix + name.substring(i, name.length());
		} else {
			return name + suffix;
		}
	}

	/**
	 * Applies the insertBeforeExtension rule to the last segment only. For example, ("/a.b/c.txt",
	 * "(2)") gives "/a.b/c(2).txt", so dots in folder names are ignored.
	 */
	public static String insertBeforeExtensionInPath(String path, String suffix) {
		String name = fileName(path);
		int i = name.lastIndexOf(".");
		if (i != -1 && i != 0) {
			int nameStart = path.length() - name.length();
			return path.substring(0, i + nameStart) + suffix + path.substring(nameStart + i, path.length());
		} else {
			return path + suffix;
		}
	}

	/**
	 * Strips trailing slashes by recursion, then takes the text after the last one. "/a/b/" gives
	 * "b", "/a" gives "a", and "/" or text with no slash is returned unchanged.
	 */
	public static String lastSegment(String s) {
		int i = s.lastIndexOf('/');
		if (i == -1 || s.equals("/"))
			return s;
		if (i == 0 && s.length() > 1)
			return s.substring(1);
		if (i == s.length() - 1)
			return lastSegment(s.substring(0, s.length() - 1));
		else
			return s.substring(i + 1, s.length());
	}

	/**
	 * Cuts at the last slash, so "/a/b" gives "/a" and "/a/b/" gives "/a/b". Text with no slash,
	 * or whose only slash comes first as in "/a", is returned as is.
	 */
	public static String parentPath(String s) {
		int i = s.lastIndexOf('/');
		if (i == -1 || i == 0)
			;
		else {
			String s1 = s.substring(0, i);
			return s1;
		}
		return s;
	}

	/**
	 * Does not strip trailing slashes, so "/a/b/" gives "", and "/a" comes back whole.
	 */
	public static String fileName(String s) {
		int i = s.lastIndexOf('/');
		if (i == -1 || i == 0)
			return s;
		else
			return s.substring(i + 1, s.length());
	}

	/**
	 * The unit is floor(log1024 size), shown with at most one decimal: 500 gives "500 B" and 1536
	 * gives "1.5 KB". Zero or negative gives "0".
	 */
	public static String formatSize(long size) {
		if (size <= 0L) {
			return "0";
		} else {
			String[] units = { "B", "KB", "MB", "GB", "TB" };
			int i = (int) (Math.log10(size)
					/ Math.log10(1024D));
			// The pattern groups thousands and keeps at most one decimal, so 1023 gives "1,023 B".
			return new DecimalFormat("#,##0.#").format(size / Math.pow(1024D, i)) + " " + units[i];
		}
	}

	/**
	 * Returns exactly the same text as formatSize for every input.
	 */
	public static String formatSizeLabel(long size) {
		if (size <= 0L) {
			return "0";
		} else {
			String[] units = { "B", "KB", "MB", "GB", "TB" };
			int i = (int) (Math.log10(size)
					/ Math.log10(1024D));
			return new DecimalFormat("#,##0.#").format(size / Math.pow(1024D, i)) + " " + units[i];
		}
	}

	/**
	 * Copies in 8 KB chunks until read returns -1. It neither flushes nor closes either stream.
	 */
	public static void copyStream(InputStream in,
			OutputStream out) throws IOException {
		int bufferSize = 8192;
		byte[] buffer = new byte[bufferSize];
		do {
			int n = in.read(buffer);
			if (n == -1)
				break;
			out.write(buffer, 0, n);
		} while (true);
	}

	/**
	 * Drops one trailing slash, then cuts at the last slash. "/a/b/" gives "/a", and both "/a" and
	 * "/" give "/".
	 */
	public static String parentDirectory(String path) {
		String path1 = path;
		if (!path.equals("/")) {
			if (path.endsWith("/"))
				path1 = path.substring(0, path.length() - 1);
			path1 = path1.substring(0, path1.lastIndexOf("/"));
			if (path1.equals("")) {
				return "/";
			}
		} else {
			path1 = "/";
		}
		return path1;
	}

	/**
	 * Returns an absolute path. With external storage mounted, this is ReceivedFiles under the
	 * chosen root. Otherwise it is the app's cache directory.
	 */
	public static String storageDir(Context context) {
		File dataDirectory;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			if (!context.getSharedPreferences(Defaults.getSettingsName(),
					Defaults.getSettingsMode()).getBoolean(
					"prefs_receiveExternal", false)) {
				dataDirectory = Environment.getExternalStorageDirectory();
			} else {

				// With prefs_receiveExternal on, the first mounted path other than the primary
				// storage is used. The primary is used instead when the list is null, has no such
				// path, or the chosen path does not exist.
				ArrayList<String> externalStorages = DeviceUtils
						.getMountedStoragePaths();
				if (externalStorages != null) {
					String mainStorage = Environment
							.getExternalStorageDirectory().getAbsolutePath();
					for (int i = 0; i < externalStorages.size(); i++) {
						if (externalStorages.get(i).equals(mainStorage)) {
							externalStorages.remove(i);
						}
					}
					if (externalStorages.size() > 0) {
						dataDirectory = new File(externalStorages.get(0));
						if (!dataDirectory.exists()) {
							dataDirectory = Environment
									.getExternalStorageDirectory();
						}
					} else {
						dataDirectory = Environment.getExternalStorageDirectory();
					}
				} else {
					dataDirectory = Environment.getExternalStorageDirectory();
				}

			}
			File receiveDirectory = new File(dataDirectory, "ReceivedFiles");
			// The help file named by help_syncphone_title is created only when ReceivedFiles is
			// new. Failures creating it are ignored.
			if (!receiveDirectory.exists()) {
				receiveDirectory.mkdirs();

				File helpFile = new File(dataDirectory + "/ReceivedFiles",
						context.getResources().getString(
								R.string.help_syncphone_title));
				if (!helpFile.exists()) {
					try {
						helpFile.createNewFile();
					} catch (IOException e) {
					}
				}
			}
			dataDirectory = receiveDirectory;
		} else {
			dataDirectory = context.getCacheDir();
		}
		if (!dataDirectory.exists()) {
			dataDirectory.mkdirs();
		}
		return dataDirectory.getAbsolutePath();
	}
}
