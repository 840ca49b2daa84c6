/*
 * Static settings shared by the FTP code: preference file name and mode, input buffer size, UI log
 * level, and a storage list that stays null until setStorageDir runs.
 */
package com.norletor.ftpservice;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

public class Defaults {
	protected static String settingsName = "SoftDataCable";
	protected static int settingsMode = Context.MODE_PRIVATE;
	protected static int inputBufferSize = 256;
	/**
	 * Public, unlike the others, so callers read it directly.
	 */
	public static int dataChunkSize = 8192;
	protected static int uiLogLevel = Log.INFO;
	protected static ArrayList storageDir = null;

	public static String getSettingsName() {
		return settingsName;
	}

	public static int getSettingsMode() {
		return settingsMode;
	}

	public static int getInputBufferSize() {
		return inputBufferSize;
	}

	public static int getUiLogLevel() {
		return uiLogLevel;
	}

	public static void setStorageDir(ArrayList storageDir) {
		Defaults.storageDir = storageDir;
	}

	public static ArrayList getStorageDir() {
		return storageDir;
	}
}
