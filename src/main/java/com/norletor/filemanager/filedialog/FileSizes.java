/*
 * Totals the bytes of a file or a directory tree by recursing into subdirectories and adding file
 * lengths; the String overload does the same for a path.
 */
package com.norletor.filemanager.filedialog;

import java.io.File;

public class FileSizes {
	public static long sizeOf(File f) {
		long lSize = 0L;

		File[] fList = f.listFiles();
		// listFiles gives null for a plain file or an unreadable directory, so its own length is
		// returned.
		if (fList == null) {
			return f.length();
		}

		for (File lF : fList) {
			if (lF.isDirectory())
				lSize += sizeOf(lF);
			else
				lSize += lF.length();
		}
		return lSize;
	}

	public static long sizeOf(String nPath) {
		File f = new File(nPath);

		long lSize = 0L;

		File[] fList = f.listFiles();

		if (fList == null) {
			return f.length();
		}

		for (File lF : fList) {
			if (lF.isDirectory())
				lSize += sizeOf(lF);
			else
				lSize += lF.length();
		}
		return lSize;
	}
}
