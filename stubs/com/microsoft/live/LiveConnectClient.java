// Stands in for the Live SDK's LiveConnectClient (OneDrive, a cloud store that cannot be had): the
// drive is a local folder, from the system property "onedrive.root" or else
// <java.io.tmpdir>/onedrive. "me/skydrive" is its root; every other item id is "folder." or
// "file." followed by the item's path below the root in URL-safe Base64, so ids hold no "/".
// Requests run on a background thread and answer with the JSON of the service; the callbacks run
// on the main looper. Understood paths: "<folder id>/files" and "me/skydrive/quota" (get), a folder
// id (post: create the folder named in the body; upload: store the file there).
package com.microsoft.live;

import android.os.Handler;
import android.util.Base64;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class LiveConnectClient {

	private static final String ROOT_ID = "me/skydrive";

	/**
	 * The session is stored but never read, so no request carries an access token, whereas the
	 * service client authorizes each request with the session's token.
	 */
	private final LiveConnectSession session;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public LiveConnectClient(LiveConnectSession session) {
		this.session = session;
	}

	public LiveOperation getAsync(final String path, final LiveOperationListener listener) {
		final LiveOperation operation = new LiveOperation();
		new Thread(new Runnable() {
			public void run() {
				JSONObject result;
				try {
					if (path.equals(ROOT_ID + "/quota")) {
						result = quota();
					} else if (path.endsWith("/files")) {
						result = listFolder(path.substring(0, path.length() - "/files".length()));
					} else {
						result = error("request_url_invalid", "The URL " + path
								+ " is not supported.");
					}
				} catch (JSONException e) {
					fail(listener, operation, e);
					return;
				}
				complete(listener, operation, result);
			}
		}).start();
		return operation;
	}

	public LiveOperation postAsync(final String path, final JSONObject body,
			final LiveOperationListener listener) {
		final LiveOperation operation = new LiveOperation();
		new Thread(new Runnable() {
			public void run() {
				JSONObject result;
				try {
					result = createFolder(path, body.optString("name"));
				} catch (JSONException e) {
					fail(listener, operation, e);
					return;
				}
				complete(listener, operation, result);
			}
		}).start();
		return operation;
	}

	public LiveOperation uploadAsync(final String path, final String filename, final File file,
			final LiveUploadOperationListener listener) {
		final LiveOperation operation = new LiveOperation();
		new Thread(new Runnable() {
			public void run() {
				final JSONObject result;
				try {
					result = upload(path, filename, file, listener, operation);
				} catch (final Exception e) {
					mainHandler.post(new Runnable() {
						public void run() {
							listener.onUploadFailed(new LiveOperationException(e.getMessage()),
									operation);
						}
					});
					return;
				}
				mainHandler.post(new Runnable() {
					public void run() {
						operation.setResult(result);
						listener.onUploadCompleted(operation);
					}
				});
			}
		}).start();
		return operation;
	}

	private JSONObject listFolder(String id) throws JSONException {
		File dir = folderOf(id);
		if (dir == null) {
			return notFound(id);
		}
		File[] children = dir.listFiles();
		if (children == null) {
			children = new File[0];
		}
		Arrays.sort(children);
		JSONArray data = new JSONArray();
		for (File child : children) {
			data.put(entry(child));
		}
		return new JSONObject().put("data", data);
	}

	private JSONObject createFolder(String parentId, String name) throws JSONException {
		File parent = folderOf(parentId);
		if (parent == null) {
			return notFound(parentId);
		}
		if (name.length() == 0 || name.contains("/")) {
			return error("request_body_invalid", "The folder name \"" + name + "\" is not valid.");
		}
		File dir = new File(parent, name);
		if (dir.exists()) {
			return error("resource_already_exists", "The resource could not be created because"
					+ " an item named \"" + name + "\" already exists.");
		}
		if (!dir.mkdir()) {
			return error("server_internal_error", "The folder \"" + name
					+ "\" could not be created.");
		}
		return entry(dir);
	}

	/**
	 * Copies the file into the folder, replacing one of the same name, with progress on the main
	 * looper.
	 */
	private JSONObject upload(String folderId, String filename, File file,
			final LiveUploadOperationListener listener, final LiveOperation operation)
			throws IOException, JSONException {
		File dir = folderOf(folderId);
		if (dir == null) {
			return notFound(folderId);
		}
		File target = new File(dir, filename);
		final int total = (int) file.length();
		InputStream in = new FileInputStream(file);
		try {
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buffer = new byte[8192];
				int done = 0;
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					done += n;
					final int remaining = total - done;
					mainHandler.post(new Runnable() {
						public void run() {
							listener.onUploadProgress(total, remaining, operation);
						}
					});
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		return entry(target);
	}

	/**
	 * Quota here is the drive folder's used bytes plus the free space of the disk holding it, and
	 * available is that free space, not the storage of a signed-in account.
	 */
	private JSONObject quota() throws JSONException {
		File root = root();
		long used = sizeOf(root);
		long available = root.getUsableSpace();
		return new JSONObject().put("quota", used + available).put("available", available);
	}

	private void complete(final LiveOperationListener listener, final LiveOperation operation,
			final JSONObject result) {
		mainHandler.post(new Runnable() {
			public void run() {
				operation.setResult(result);
				listener.onComplete(operation);
			}
		});
	}

	private void fail(final LiveOperationListener listener, final LiveOperation operation,
			final Exception e) {
		mainHandler.post(new Runnable() {
			public void run() {
				listener.onError(new LiveOperationException(e.getMessage()), operation);
			}
		});
	}

	private static File root() {
		File root = new File(System.getProperty("onedrive.root",
				new File(System.getProperty("java.io.tmpdir"), "onedrive").getPath()));
		root.mkdirs();
		return root;
	}

	/** The folder an id names, or null when there is none. */
	private static File folderOf(String id) {
		File dir = null;
		if (id.equals(ROOT_ID)) {
			dir = root();
		} else if (id.startsWith("folder.")) {
			try {
				dir = new File(root(), new String(Base64.decode(
						id.substring("folder.".length()), Base64.URL_SAFE), StandardCharsets.UTF_8));
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
		return (dir != null && dir.isDirectory()) ? dir : null;
	}

	/**
	 * Items carry only id, name, type and size, fewer fields than the service's item JSON.
	 */
	private static JSONObject entry(File f) throws JSONException {
		String relative = f.getAbsolutePath().substring(root().getAbsolutePath().length());
		String id = (f.isDirectory() ? "folder." : "file.") + Base64.encodeToString(
				relative.getBytes(StandardCharsets.UTF_8),
				Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
		return new JSONObject().put("id", id).put("name", f.getName())
				.put("type", f.isDirectory() ? "folder" : "file")
				.put("size", f.isDirectory() ? 0 : f.length());
	}

	private static JSONObject notFound(String id) throws JSONException {
		return error("resource_not_found", "The resource " + id + " does not exist.");
	}

	private static JSONObject error(String code, String message) throws JSONException {
		return new JSONObject().put("error",
				new JSONObject().put("code", code).put("message", message));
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
}
