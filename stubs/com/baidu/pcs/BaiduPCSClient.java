// Stands in for the Baidu PCS SDK's BaiduPCSClient (a cloud store that cannot be had): the "cloud"
// is a local folder, from the system property "baidu.pcs.root" or else <java.io.tmpdir>/baidu-pcs.
// Remote paths are taken below that folder, with repeated "/" collapsed.
package com.baidu.pcs;

import com.baidu.pcs.BaiduPCSActionInfo.PCSCommonFileInfo;
import com.baidu.pcs.BaiduPCSActionInfo.PCSFileInfoResponse;
import com.baidu.pcs.BaiduPCSActionInfo.PCSQuotaResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class BaiduPCSClient {

	/** The file or folder already exists. */
	private static final int ERROR_EXISTS = 31061;
	/** The file or folder does not exist, or cannot be made or written. */
	private static final int ERROR_FILE = 31066;

	private String accessToken;

	private static File getRoot() {
		return new File(System.getProperty("baidu.pcs.root",
				new File(System.getProperty("java.io.tmpdir"), "baidu-pcs").getPath()));
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public PCSFileInfoResponse makeDir(String path) {
		PCSFileInfoResponse response = new PCSFileInfoResponse();
		File dir = toLocal(path);
		if (dir.isDirectory()) {
			response.status.errorCode = ERROR_EXISTS;
			response.status.message = "file already exists";
		} else if (dir.mkdirs()) {
			response.commonFileInfo = info(dir);
		} else {
			response.status.errorCode = ERROR_FILE;
			response.status.message = "cannot create " + normalize(path);
		}
		return response;
	}

	/**
	 * Lists a folder sorted by "name", "time" or "size", "asc" or "desc". A missing folder gives an
	 * empty list and a non-zero status.
	 */
	public PCSFileInfoResponse list(String path, String by, String order) {
		PCSFileInfoResponse response = new PCSFileInfoResponse();
		response.list = new ArrayList<PCSCommonFileInfo>();
		File[] files = toLocal(path).listFiles();
		if (files == null) {
			response.status.errorCode = ERROR_FILE;
			response.status.message = "no such folder " + normalize(path);
			return response;
		}
		Comparator<File> comparator;
		if ("time".equals(by)) {
			comparator = Comparator.comparingLong(File::lastModified);
		} else if ("size".equals(by)) {
			comparator = Comparator.comparingLong(File::length);
		} else {
			comparator = Comparator.comparing(File::getName);
		}
		Arrays.sort(files, comparator);
		for (File f : files) {
			response.list.add(info(f));
		}
		if ("desc".equals(order)) {
			Collections.reverse(response.list);
		}
		return response;
	}

	/**
	 * Copies the local file to the remote path, replacing a file of that name.
	 */
	public PCSFileInfoResponse uploadFile(String localPath, String remotePath,
			BaiduPCSStatusListener listener) {
		PCSFileInfoResponse response = new PCSFileInfoResponse();
		File source = new File(localPath);
		File target = toLocal(remotePath);
		target.getParentFile().mkdirs();
		long total = source.length();
		long done = 0;
		long lastReport = System.currentTimeMillis();
		try {
			InputStream in = new FileInputStream(source);
			try {
				OutputStream out = new FileOutputStream(target);
				try {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
						done += n;
						long now = System.currentTimeMillis();
						if (listener != null && now - lastReport >= listener.progressInterval()) {
							listener.onProgress(done, total);
							lastReport = now;
						}
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			response.status.errorCode = ERROR_FILE;
			response.status.message = e.getMessage();
			return response;
		}
		if (listener != null) {
			listener.onProgress(done, total);
		}
		response.commonFileInfo = info(target);
		return response;
	}

	/**
	 * used is what the folder holds; total adds the space still free on its disk. A folder that
	 * cannot be had throws, as an unreachable service would.
	 */
	public PCSQuotaResponse quota() {
		PCSQuotaResponse response = new PCSQuotaResponse();
		File root = getRoot();
		if (!root.mkdirs() && !root.isDirectory()) {
			throw new IllegalStateException("cannot reach " + root);
		}
		response.used = sizeOf(root);
		response.total = response.used + root.getUsableSpace();
		return response;
	}

	private static long sizeOf(File f) {
		File[] children = f.listFiles();
		if (children == null) {
			return f.length();
		}
		long size = 0;
		for (File child : children) {
			size += sizeOf(child);
		}
		return size;
	}

	private static String normalize(String path) {
		String p = ("/" + path).replaceAll("/+", "/");
		if (p.length() > 1 && p.endsWith("/")) {
			p = p.substring(0, p.length() - 1);
		}
		return p;
	}

	private static File toLocal(String path) {
		return new File(getRoot(), normalize(path));
	}

	private static PCSCommonFileInfo info(File f) {
		PCSCommonFileInfo info = new PCSCommonFileInfo();
		info.isDir = f.isDirectory();
		info.size = info.isDir ? 0 : f.length();
		String rootPath = getRoot().getAbsolutePath();
		info.path = normalize(f.getAbsolutePath().substring(rootPath.length()));
		return info;
	}
}
