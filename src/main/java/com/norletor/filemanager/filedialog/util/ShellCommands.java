package com.norletor.filemanager.filedialog.util;

import java.io.IOException;

public class ShellCommands{
	public final Runtime runtime;

	public ShellCommands(Runtime runtime) {
		this.runtime = runtime;
	}

	/**
	 * The argument array goes straight to exec without a shell, so s is never parsed. -r also
	 * deletes folders. The caller owns the returned process.
	 */
	public final Process remove(String s) throws IOException {
		String as[] = new String[3];
		as[0] = "rm";
		as[1] = "-r";
		as[2] = s;
		Process process = runtime.exec(as);
		return process;

	}

	/**
	 * Uses the same array form, moving s to s1.
	 */
	public final Process move(String s, String s1) throws IOException {
		String as[] = new String[3];
		as[0] = "mv";
		as[1] = s;
		as[2] = s1;
		Process process = runtime.exec(as);
		return process;
	}
}
