/*
 * Process-wide static state shared by the FTP code: the Android context, and the chroot folder
 * that client paths are resolved against. Both stay null until they are set.
 */
package com.norletor.ftpservice;

import android.content.Context;

import java.io.File;

public class Globals {
	private static Context context;
	private static File chrootDir = null;

	public static Context getContext() {
		return context;
	}

	public static void setContext(Context context) {
		Globals.context = context;
	}

	public static File getChrootDir() {
		return chrootDir;
	}

	public static void setChrootDir(File chrootDir) {
		Globals.chrootDir = chrootDir;
	}
}
