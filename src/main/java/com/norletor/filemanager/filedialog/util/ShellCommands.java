package com.norletor.filemanager.filedialog.util;

import java.io.IOException;

public class ShellCommands{
	public final Runtime runtime;

	public ShellCommands(Runtime runtime) {
		this.runtime = runtime;
	}

	/**
	 * The argument array goes straight to exec without a shell, so path is never parsed. -r also
	 * deletes folders. The caller owns the returned process.
	 */
	public final Process remove(String path) throws IOException {
		String[] command = { "rm", "-r", path };
		return runtime.exec(command);

	}

	/**
	 * Uses the same array form, moving source to target.
	 */
	public final Process move(String source, String target) throws IOException {
		String[] command = { "mv", source, target };
		return runtime.exec(command);
	}
}
