package com.norletor.apdatacable;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.norletor.filemanager.filedialog.util.FileUtils;
import com.norletor.ftpservice.MyLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies one file into a folder in the background. The invite screen copies the app's APK into the
 * share folder under the fixed name; the push chooser copies an app under its own name and reports
 * the copy to the handler (13 with meid and path, 12 on error).
 */
public class FileCopyThread extends Thread {
	private Handler handler = null;
	private String srcPath;
	private String destDir;
	private String destName;
	private String meid = null;
	MyLog log = new MyLog(this.getClass().getName());

	public FileCopyThread(Context context, String srcFile, String destDir) {
		this.srcPath = srcFile;
		this.destDir = destDir;
		this.destName = "com.norletor.softdatacable.apk";
	}

	public FileCopyThread(Handler handler, String srcPath, String destDir, String meid) {
		this.handler = handler;
		this.srcPath = srcPath;
		this.destDir = destDir;
		this.destName = new File(srcPath).getName();
		this.meid = meid;
	}

	@Override
	public void run() {
		File dest = new File(destDir + destName);
		InputStream in = null;
		OutputStream out = null;
		try {
			new File(destDir).mkdirs();
			in = new FileInputStream(srcPath);
			out = new FileOutputStream(dest);
			FileUtils.copyStream(in, out);
			out.close();
			out = null;
			if (handler != null) {
				Message msg = new Message();
				msg.what = 13;
				Bundle b = new Bundle();
				b.putString("meid", meid);
				b.putString("path", dest.getAbsolutePath());
				msg.obj = b;
				handler.sendMessage(msg);
			}
		} catch (Exception e) {
			log.l(Log.ERROR, "Copy of " + srcPath + " failed: " + e);
			if (handler != null)
				handler.sendEmptyMessage(12);
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (Exception e) {
			}
		}
	}
}
