/*
 * A thin wrapper over android.util.Log that writes each message at a given priority under the tag
 * set at construction. The three-argument overload ignores its flag.
 */
package com.norletor.ftpservice;

import android.util.Log;

public class MyLog {
	protected String tag;

	public MyLog(String tag) {
		this.tag = tag;
	}

	public void l(int level, String str) {
		Log.println(level, tag, str);
	}

	public void l(int level, String str, boolean sysOnly) {
		l(level, str);
	}

	public void d(String s) {
		l(Log.DEBUG, s);
	}

	public void i(String s) {
		l(Log.INFO, s);
	}

	public void e(String s) {
		l(Log.ERROR, s);
	}
}
