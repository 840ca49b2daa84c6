/*
 * Asks the Android media scanner to index one file: the constructor starts the connection, the
 * connected callback scans the path, and completion disconnects.
 */
package com.norletor.ftpservice;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * 扫描文件
 */
class MediaFileScanner implements MediaScannerConnection.MediaScannerConnectionClient {

	private MediaScannerConnection connection;
	private String filePath;

	public MediaFileScanner(Context context, String path) {
		filePath = path;
		connection = new MediaScannerConnection(context, this);
		connection.connect();
	}

	public void onMediaScannerConnected() {
		try {
			// A null MIME type lets the scanner infer the type from the file extension.
			connection.scanFile(filePath, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onScanCompleted(String path, Uri uri) {
		connection.disconnect();
	}
}
