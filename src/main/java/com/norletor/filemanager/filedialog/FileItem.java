package com.norletor.filemanager.filedialog;

import java.io.File;

/**
 * One row of the file list: a file, a folder, an installed app or the way back out of a search.
 * The natural order is by name, folders and files alike.
 */
public class FileItem implements Comparable<FileItem> {
	public static final int TYPE_FOLDER = 0;
	public static final int TYPE_FILE = 1;
	public static final int TYPE_APP = 2;
	// Rows of this type get no context menu.
	public static final int TYPE_BACK = 10;

	public String name;
	private String path;
	private String remotePath;
	private int type;
	private long size;
	private long modifiedTime;

	public FileItem(String name, String path, String remotePath, int type, long size, long modifiedTime) {
		this.name = name;
		this.path = path;
		this.remotePath = remotePath;
		this.type = type;
		this.size = size;
		this.modifiedTime = modifiedTime;
	}

	/**
	 * A file or folder on disk. A folder's size is 0, as File.length gives nothing useful for it.
	 */
	public FileItem(File file) {
		this(file.getName(), file.getAbsolutePath(), null, file.isDirectory() ? TYPE_FOLDER : TYPE_FILE,
				file.isDirectory() ? 0L : file.length(), file.lastModified());
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public boolean isDirectory() {
		return type == TYPE_FOLDER;
	}

	public String getPath() {
		return path;
	}

	public String getRemotePath() {
		return remotePath;
	}

	public long getSize() {
		return size;
	}

	public long getModifiedTime() {
		return modifiedTime;
	}

	public int compareTo(FileItem other) {
		return name.compareToIgnoreCase(other.name);
	}
}
