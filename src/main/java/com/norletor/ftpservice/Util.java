/*
 * Small helpers: the app's version name, looked up through the context in Globals, returned as ""
 * when there is no context or the lookup fails; a sleep that ignores interrupts; and turning an
 * int into an IPv4 address.
 */
package com.norletor.ftpservice;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Util {
	static MyLog myLog = new MyLog(Util.class.getName());

	public static String getVersion() {
		Context context = Globals.getContext();
		if (context == null) {
			return "";
		}
		String packageName = context.getPackageName();
		try {
			String version = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
			return version == null ? "" : version;
		} catch (NameNotFoundException e) {
			myLog.l(Log.ERROR, "NameNotFoundException looking up version");
			return "";
		}
	}

	public static void sleepIgnoreInterupt(long millis) {
		try {
			// On an interrupt, the sleep ends early and the thread's interrupted status is left
			// cleared.
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	public static InetAddress intToInet(int value) {
		byte[] bytes = new byte[4];
		for (int i = 0; i < 4; i++) {
			// The lowest byte comes first, so 0x0501A8C0 becomes 192.168.1.5.
			bytes[i] = (byte) (value >> (i * 8));
		}
		try {
			return InetAddress.getByAddress(bytes);
		} catch (UnknownHostException e) {
			return null;
		}
	}
}
