/*
 * Runs one stored sync task on its own thread. It copies files from the task's local folders to an
 * FTP server, Baidu PCS or Microsoft Live/OneDrive, chosen by the task's mode. run checks the task
 * state and the network, hands off to the matching uploader, and in a finally block records the
 * result in the task database and may broadcast completion. Each uploader walks local folders
 * recursively, skips a file when a remote file has the same name and size, and deletes the local
 * copy when the task asks for it. Progress goes through logMessage into the database and,
 * optionally, a per-task broadcast. The shared errorCode field carries failures between steps so
 * that later steps can stop; Live requests are asynchronous and the thread polls a waiting flag
 * until it is cleared.
 */
package com.norletor.softsync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import com.baidu.pcs.BaiduPCSActionInfo.PCSCommonFileInfo;
import com.baidu.pcs.BaiduPCSActionInfo.PCSFileInfoResponse;
import com.baidu.pcs.BaiduPCSClient;
import com.common.util.DeviceUtils;
import com.norletor.filemanager.filedialog.util.FileUtils;
import com.norletor.ftpservice.Defaults;
import com.norletor.softdatacable.R;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveConnectClient;

import it.sauronsoftware.ftp4j.FTPAbortedException;
import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferException;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPFile;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;
import it.sauronsoftware.ftp4j.FTPListParseException;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SyncThread extends Thread {
	/**
	 * Application context, used for string resources, preferences, broadcasts and the task
	 * database.
	 */
	Context context;
	private SyncTask task;

	/**
	 * Key of this task's row and log entries in TaskDatabase, and the suffix of the per-task log
	 * broadcast action.
	 */
	int taskId;
	/**
	 * Detail text of the latest failure. Once set, logMessage attaches it to every later log row
	 * and broadcast, which is why run resets it to empty before the transfer stage starts.
	 */
	String errorMessage = "";
	/**
	 * Stays 0 while no step has failed. A user abort seen through isAborted records 12, and other
	 * values name the failing stage or exception type. Many steps return early when it is nonzero,
	 * so one failure also stops the folders processed after it.
	 */
	int errorCode;
	private FTPClient ftpClient;
	TaskDatabase taskDb = null;
	private String remoteRoot;
	/**
	 * Written from other threads through setAborted; upload loops poll isAborted between entries
	 * and record code 12 when it is set.
	 */
	private boolean aborted = false;
	/**
	 * Handshake flag for asynchronous Live calls: it is set to true before a request starts, and
	 * waitWhilePaused blocks until another thread sets it to false.
	 */
	private boolean waiting;
	/**
	 * When true, each log line is broadcast on the per-task action. When false, only one
	 * completion broadcast carrying the task id is sent as run ends.
	 */
	private boolean broadcastEnabled;
	Handler handler = null;
	String deviceName;
	private String localRoot;
	/**
	 * Read from the settings key "baidu_auth"; a null value stops a Baidu task with code 1001
	 * before any request is made.
	 */
	private String baiduToken = null;
	private String baiduRemotePath = null;
	/**
	 * Wall-clock milliseconds at which the latest Baidu or Live upload was started.
	 */
	long lastUploadTime = 0;
	LiveConnectClient liveClient = null;
	/**
	 * Read after the Live sign-in wait; the Live sync runs only when it is true.
	 */
	boolean ready;
	String currentFile;
	/**
	 * Result slot of a Live folder lookup or creation. getOrCreateLiveFolder returns whatever it
	 * holds after its waits, and syncToLiveDrive chains it level by level down a folder path.
	 */
	String folderId;
	/**
	 * Live id of the device folder; every configured folder path is created beneath it.
	 */
	String rootFolderId;
	/**
	 * Result of a Live folder search, read after the wait. It is reset to false before each search
	 * so that a match from an earlier search does not count again.
	 */
	boolean folderFound;

	/**
	 * Opens the task database, which run closes on each of its exits. It also builds deviceName
	 * from the model and device identifier, with spaces turned into underscores and colons
	 * dropped. For example, model "Galaxy S4" with identifier "12:34" gives "Galaxy_S4_1234".
	 */
	public SyncThread(Context applicationContext, Handler uiHandler,
			int id, boolean makeBroadcast) {
		context = applicationContext;
		taskId = id;
		broadcastEnabled = makeBroadcast;

		taskDb = new TaskDatabase(context);
		taskDb.open();

		deviceName = Build.MODEL + "_"
				+ DeviceUtils.getDeviceIdentifier(context);
		deviceName = deviceName.replace(" ", "_");
		deviceName = deviceName.replace(":", "");

		// External storage root. It is stripped from the front of local folder paths when remote
		// FTP paths are built.
		localRoot = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		if (localRoot == null) {
			localRoot = "";
		}

		SharedPreferences preferences = context.getSharedPreferences(
				Defaults.getSettingsName(), Defaults.getSettingsMode());
		baiduToken = preferences.getString("baidu_auth", null);

		// Every Baidu upload lands under this per-device folder; for deviceName "Galaxy_S4_1234"
		// it is "/apps/softdatacable/Galaxy_S4_1234".
		baiduRemotePath = "/apps/softdatacable/" + deviceName;

		handler = uiHandler;
	}

	/**
	 * Blocks the sync thread, sleeping waitingInterval milliseconds per round, and returns only
	 * after isWaiting reports false. An interrupt during a sleep is printed and the loop goes on,
	 * so only clearing the flag ends the wait.
	 */
	private void waitWhilePaused(long waitingInterval) {
		while (true) {
			if (isWaiting()) {
				try {
					Thread.sleep(waitingInterval);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				break;
			}

			if (!isWaiting()) {
				break;
			}
		}
	}

	/**
	 * Uploads the direct files of one configured Baidu folder and passes each subdirectory to
	 * uploadBaiduSubfolder. The remote folder is the local path appended to baiduRemotePath, and
	 * syncBaiduDrive creates it before calling this method.
	 */
	private void uploadBaiduFolder(BaiduPCSClient client, String localPath) {
		File targetFolder = new File(localPath);
		List<PCSCommonFileInfo> remoteFileList = null;
		String targetPath = baiduRemotePath + "/" + localPath;
		targetPath = targetPath.trim();
		// The remote folder is listed once, sorted by name, and that listing is reused for every
		// local file compared below.
		PCSFileInfoResponse response = client.list(targetPath, "name", "asc");
		remoteFileList = response.list;
		for (String fileName : targetFolder.list()) {
			// Abort is checked before each entry, so a file already being uploaded finishes first.
			if (isAborted()) {
				errorCode = 12;
				break;
			}
			
			File curFile = new File(targetFolder, fileName);
			if (!curFile.isDirectory()) {
				boolean toBeUpload = true;
				for (PCSCommonFileInfo remoteFile : remoteFileList) {
					if (remoteFile.isDir) {
						continue;
					}

					// The remote entry's own name is the part after the last '/', or the whole
					// path when there is none; for example "/apps/x/a.jpg" yields "a.jpg".
					String trueName = "";
					int start = remoteFile.path.lastIndexOf('/');
					if (start == -1) {
						trueName = remoteFile.path;
					} else {
						trueName = remoteFile.path.substring(start + 1);
					}

					// A file is skipped only when both name and byte size match. A local a.jpg of
					// 2048 bytes is skipped against a remote a.jpg of 2048 bytes, but is uploaded
					// again if the remote one has 2000 bytes.
					if (trueName.equals(curFile.getName())
							&& remoteFile.size == curFile.length()) {
						toBeUpload = false;
						break;
					}
				}

				if (toBeUpload) {
					logMessage(context.getResources().getString(
							R.string.autoSyncLogUploadingFile)
							+ " "
							+ curFile.getName()
							+ " ("
							+ FileUtils.formatSizeLabel(curFile.length()) + ")",
							0);
					lastUploadTime = System.currentTimeMillis();
					currentFile = curFile.getName() + " ("
							+ FileUtils.formatSizeLabel(curFile.length()) + ")";
					client.uploadFile(curFile.getAbsolutePath(), targetPath
							+ "/" + curFile.getName(),
							new BaiduFolderUploadProgressListener(this));

					// With the delete-local setting at 1, the local file is removed after the
					// upload call returns; a failed delete is only logged.
					if (task.getDeleteLocal() == 1) {
						if (!curFile.delete()) {
							logMessage(
									context.getResources().getString(
											R.string.autoSyncDeleteFileFailure)
											+ " "
											+ curFile.getName()
											+ " ("
											+ FileUtils
													.formatSizeLabel(curFile
															.length()) + ")",
									0);
						}
					}
				} else {
					logMessage(context.getResources().getString(
							R.string.autoSyncLogSkipFile)
							+ " "
							+ curFile.getName()
							+ " ("
							+ FileUtils.formatSizeLabel(curFile.length()) + ")",
							0);
					// Skipped files are also removed locally when delete-local is 1, because a
					// matching copy already exists remotely.
					if (task.getDeleteLocal() == 1) {
						if (!curFile.delete()) {
							logMessage(
									context.getResources().getString(
											R.string.autoSyncDeleteFileFailure)
											+ " "
											+ curFile.getName()
											+ " ("
											+ FileUtils
													.formatSizeLabel(curFile
															.length()) + ")",
									0);
						}
					}
				}
			} else {
				// Directories recurse with this folder's remote path as their parent.
				uploadBaiduSubfolder(client, targetPath, curFile);
			}
		}
	}

	/**
	 * Mirrors one local directory into remotePath plus its name, creating the remote folder, then
	 * uploads its files and recurses into its subdirectories. Abort is checked only on entry, so a
	 * started directory runs to its end.
	 */
	private void uploadBaiduSubfolder(BaiduPCSClient client,
			String remotePath, File folder) {
		if (isAborted()) {
			errorCode = 12;
			return;
		}
		
		List<PCSCommonFileInfo> remoteFileList = null;
		String targetPath = remotePath.trim();
		logMessage(context.getResources().getString(R.string.autoSyncLogUploadingLocal) + " \"" + folder.getName().trim() + "\"", 0);
		targetPath += "/" + folder.getName();
		// The folder is made before it is listed, so the listing refers to a folder that exists
		// even on the first run.
		client.makeDir(targetPath);
		PCSFileInfoResponse response = client.list(targetPath, "name", "asc");
		remoteFileList = response.list;

		String[] fileNames = folder.list();
		// A directory that cannot be read yields null from list() and is left without any upload.
		if (fileNames == null) {
			return;
		}
		for (String fileName : fileNames) {
			File curFile = new File(folder, fileName);
			if (curFile.isDirectory()) {
				uploadBaiduSubfolder(client, targetPath, curFile);
			} else if (curFile.isFile()) {
				boolean toBeUpload = true;
				for (PCSCommonFileInfo remoteFile : remoteFileList) {
					if (remoteFile.isDir) {
						continue;
					}

					String trueName = "";
					int start = remoteFile.path.lastIndexOf('/');
					if (start == -1) {
						trueName = remoteFile.path;
					} else {
						trueName = remoteFile.path.substring(start + 1);
					}

					if (trueName.equals(curFile.getName())
							&& remoteFile.size == curFile.length()) {
						toBeUpload = false;
						break;
					}
				}

				if (toBeUpload) {
					logMessage(
							context.getResources().getString(
									R.string.autoSyncLogUploadingFile)
									+ " "
									+ curFile.getName()
									+ " ("
									+ FileUtils.formatSizeLabel(curFile
											.length()) + ")", 0);
					lastUploadTime = System.currentTimeMillis();
					currentFile = curFile.getName() + " ("
							+ FileUtils.formatSizeLabel(curFile.length()) + ")";
					client.uploadFile(curFile.getAbsolutePath(), targetPath
							+ "/" + curFile.getName(),
							new BaiduUploadProgressListener(this));
				} else {
					logMessage(
							context.getResources().getString(
									R.string.autoSyncLogSkipFile)
									+ " "
									+ curFile.getName()
									+ " ("
									+ FileUtils.formatSizeLabel(curFile
											.length()) + ")", 0);
				}

				// Deletion applies whether the file was uploaded or skipped, and happens only for
				// regular files.
				if (task.getDeleteLocal() == 1) {
					if (!curFile.delete()) {
						logMessage(
								context.getResources().getString(
										R.string.autoSyncDeleteFileFailure)
										+ " "
										+ curFile.getName()
										+ " ("
										+ FileUtils.formatSizeLabel(curFile
												.length()) + ")", 0);
					}
				}
			}
		}
	}

	/**
	 * Prefixes the message with the local time as HH:mm:ss and appends the code unless it is 0 or
	 * 13. It then broadcasts the line if enabled and always stores it in the task log. The
	 * errorCode parameter hides the field of the same name. For example, code 6 at 14:02:09 gives
	 * "14:02:09 <text>\n (error code: 6)".
	 */
	void logMessage(String logMsg, int errorCode) {
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		logMsg = formatter.format(cal.getTime()) + " " + logMsg;

		if (errorCode != 0 && errorCode != 13) {
			logMsg += "\n (error code: " + errorCode + ")";
		}

		if (broadcastEnabled) {
			Intent localIntent = new Intent();
			localIntent.setAction("com.norletor.softdatacable.syncTaskLog_" + taskId);
			localIntent.putExtra("syncTaskLogDetail", logMsg);
			// errorMessage takes precedence as the broadcast error detail; the plain "Error code:
			// n" text is used only when it is empty.
			if (errorMessage != null && errorMessage.length() > 0) {
				localIntent.putExtra("syncTaskLogDetailError", errorMessage);
			} else {
				if (errorCode != 0 && errorCode != 13) {
					localIntent.putExtra("syncTaskLogDetailError",
							"Error code: " + errorCode);
				}
			}

			// Code 13 is the success marker: it adds no error text and flags the broadcast as a
			// successful completion.
			if (errorCode == 13) {
				localIntent.putExtra("syncTaskLogCompletedSuccess", true);
			}

			context.sendBroadcast(localIntent);
		}

		// The row is stored even when broadcasting is off, together with the current errorMessage.
		taskDb.insertLog(taskId, logMsg, System.currentTimeMillis(),
				errorMessage);
	}
	
	/**
	 * Mirrors one local subfolder into a Live folder under parentFolderId, uploading files that
	 * are not already present and recursing into subfolders. Folders and files whose names start
	 * with '.' are logged and skipped.
	 */
	private void syncLiveFolder(String parentFolderId, File localFolderObj) {
		if (localFolderObj.getName().startsWith(".")) {
			logMessage(context.getResources().getString(R.string.msSkipFolder, localFolderObj.getName()), 0);
			return;
		}
		
		// A null id means the lookup failed, so this branch is skipped entirely.
		String curFolderId = getOrCreateLiveFolder(parentFolderId, localFolderObj.getName());
		if (curFolderId == null) {
			return;
		}

		ArrayList<RemoteEntry> remoteFiles = new ArrayList<RemoteEntry>();
		loadLiveFiles(curFolderId, remoteFiles);
		// A listing failure is reported through the shared errorCode, which stops this folder.
		if (errorCode != 0) {
			return;
		}
		
		String[] localFileNames = localFolderObj.list();
		if (localFileNames == null) {
			return;
		}
		for (String localFileName : localFileNames) {
			if (isAborted()) {
				errorCode = 12;
				break;
			}
			
			File curLocalFile = new File(localFolderObj, localFileName);
			if (curLocalFile.isDirectory()) {
				syncLiveFolder(curFolderId, curLocalFile);
			} else {
				if (curLocalFile.getName().startsWith(".")) {
					logMessage(context.getResources().getString(R.string.msSkipFile, curLocalFile.getName()), 0);
					continue;
				}
				
				boolean toBeUpload = true;
				// Only entries typed "file" are cast to RemoteFile and compared by name and byte
				// size.
				for (RemoteEntry remoteEntry : remoteFiles) {
					if (remoteEntry.getType().equals("file")) {
						RemoteFile remoteFile = (RemoteFile) remoteEntry;
						if (remoteEntry.getName().equals(curLocalFile.getName()) && remoteFile.getSize() == curLocalFile.length()) {
							toBeUpload = false;
							break;
						}
					}
				}
				
				if (toBeUpload) {
					logMessage(context.getResources().getString(
							R.string.autoSyncLogUploadingFile)
							+ " "
							+ curLocalFile.getName()
							+ " ("
							+ FileUtils.formatSizeLabel(curLocalFile
									.length()) + ")", 0);
					lastUploadTime = System.currentTimeMillis();
					currentFile = curLocalFile.getName() + " ("
							+ FileUtils.formatSizeLabel(curLocalFile.length()) + ")";
					
					// The flag must be set before the request starts. If it were set afterwards, a
					// callback that cleared it quickly would be overwritten, and the wait below
					// would never end.
					setWaiting(true);
					
					liveClient.uploadAsync(curFolderId, curLocalFile.getName(), curLocalFile, new LiveUploadNotifier(this));
					
					// Blocks until the upload's notifier clears the flag, so uploads run one at a
					// time.
					waitWhilePaused(500);

					if (task.getDeleteLocal() == 1) {
						if (!curLocalFile.delete()) {
							logMessage(
									context.getResources().getString(
											R.string.autoSyncDeleteFileFailure)
											+ " "
											+ curLocalFile.getName()
											+ " ("
											+ FileUtils
													.formatSizeLabel(curLocalFile
															.length()) + ")", 0);
						}
					}
				} else {
					logMessage(context.getResources().getString(
							R.string.autoSyncLogSkipFile)
							+ " "
							+ curLocalFile.getName()
							+ " ("
							+ FileUtils.formatSizeLabel(curLocalFile.length()) + ")",
							0);
					if (task.getDeleteLocal() == 1) {
						if (!curLocalFile.delete()) {
							logMessage(
									context.getResources().getString(
											R.string.autoSyncDeleteFileFailure)
											+ " "
											+ curLocalFile.getName()
											+ " ("
											+ FileUtils
													.formatSizeLabel(curLocalFile
															.length()) + ")", 0);
						}
					}
				}
			}
		}
	}

	/**
	 * Uploads the contents of one configured local folder into the Live folder whose id is passed
	 * as remoteFolderPath. Unlike syncLiveFolder, it does not skip the top folder by name and does
	 * not create it, since syncToLiveDrive has already done so.
	 */
	private void uploadLocalFolder(String localFolderPath,
			String remoteFolderPath) {
		File localFolderObj = new File(localFolderPath);
		File curLocalFile = null;
		ArrayList<RemoteEntry> remoteFiles = new ArrayList<RemoteEntry>();
		loadLiveFiles(remoteFolderPath, remoteFiles);
		// Because the check reads the shared field, a failure in an earlier folder also makes
		// every later folder return here.
		if (errorCode != 0) {
			return;
		}
		
		// A folder that is gone or cannot be read ends here, as a subfolder does.
		String[] localFileNames = localFolderObj.list();
		if (localFileNames == null) {
			return;
		}
		for (String localFileName : localFileNames) {
			if (isAborted()) {
				errorCode = 12;
				break;
			}
			
			curLocalFile = new File(localFolderObj, localFileName);
			if (curLocalFile.isDirectory()) {
				// Subdirectories go to syncLiveFolder with this folder's id as their parent.
				syncLiveFolder(remoteFolderPath, curLocalFile);
			} else {
				if (curLocalFile.getName().startsWith(".")) {
					logMessage(context.getResources().getString(R.string.msSkipFile, curLocalFile.getName()), 0);
					continue;
				}
				
				boolean toBeUpload = true;
				for (RemoteEntry remoteEntry : remoteFiles) {
					if (remoteEntry.getType().equals("file")) {
						RemoteFile remoteFile = (RemoteFile) remoteEntry;
						if (remoteEntry.getName().equals(curLocalFile.getName()) && remoteFile.getSize() == curLocalFile.length()) {
							toBeUpload = false;
							break;
						}
					}
				}
				
				if (toBeUpload) {
					logMessage(context.getResources().getString(
							R.string.autoSyncLogUploadingFile)
							+ " "
							+ curLocalFile.getName()
							+ " ("
							+ FileUtils.formatSizeLabel(curLocalFile
									.length()) + ")", 0);
					lastUploadTime = System.currentTimeMillis();
					currentFile = curLocalFile.getName() + " ("
							+ FileUtils.formatSizeLabel(curLocalFile.length()) + ")";
					
					setWaiting(true);
					
					liveClient.uploadAsync(remoteFolderPath, curLocalFile.getName(), curLocalFile, new LiveUploadTracker(this));
					
					waitWhilePaused(500);

					if (task.getDeleteLocal() == 1) {
						if (!curLocalFile.delete()) {
							logMessage(
									context.getResources().getString(
											R.string.autoSyncDeleteFileFailure)
											+ " "
											+ curLocalFile.getName()
											+ " ("
											+ FileUtils
													.formatSizeLabel(curLocalFile
															.length()) + ")", 0);
						}
					}
				} else {
					logMessage(context.getResources().getString(
							R.string.autoSyncLogSkipFile)
							+ " "
							+ curLocalFile.getName()
							+ " ("
							+ FileUtils.formatSizeLabel(curLocalFile.length()) + ")",
							0);
					if (task.getDeleteLocal() == 1) {
						if (!curLocalFile.delete()) {
							logMessage(
									context.getResources().getString(
											R.string.autoSyncDeleteFileFailure)
											+ " "
											+ curLocalFile.getName()
											+ " ("
											+ FileUtils
													.formatSizeLabel(curLocalFile
															.length()) + ")", 0);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Fills files with the entries of the Live folder folderId, blocking until the listener clears
	 * the waiting flag. With an empty or null id nothing is requested and the list stays empty, so
	 * callers treat every local file as new.
	 */
	private void loadLiveFiles(String folderId, ArrayList<RemoteEntry> files) {
		if (TextUtils.isEmpty(folderId)) {
			return;
		}
		
		setWaiting(true);
		
		liveClient.getAsync(folderId + "/files", new LiveFileListListener(this, files));
		
		waitWhilePaused(500);
	}

	/**
	 * Get or create folder by name. If folder already exists, its id will be returned,
	 * otherwise, it will be created and its id will be returned.
	 * 
	 * @param parentFolderId Id of parent folder
	 * @param folderName Name of target folder
	 * @return Id of target folder
	 */
	private String getOrCreateLiveFolder(String parentFolderId, String folderName) {
		// Under "me/skydrive" no lookup is made, so a new folder is always created. Elsewhere the
		// result of the lookup is read from folderFound and folderId after the wait.
		if (parentFolderId.equals("me/skydrive")) {
			folderFound = false;
		} else {
			folderFound = false;
			
			setWaiting(true);
			
			liveClient.getAsync(parentFolderId + "/files", new OneDriveFolderFindListener(this, folderName));
			
			waitWhilePaused(500);
		}
		
		if (errorCode != 0) {
			// Looking up the folder failed.
			return null;
		} else if (folderFound) {
			return folderId;
		}
		
		// The create request body holds only the folder name and an empty description, posted to
		// the parent id.
		Map<String, String> folderData = new HashMap<String, String>();
		folderData.put("name", folderName);
		folderData.put("description", "");
		
		setWaiting(true);
		
		liveClient.postAsync(parentFolderId, new JSONObject(folderData), new OneDriveFolderCreateListener(this));
		
		waitWhilePaused(500);
		
		// The value is read from the shared field after the create wait; this method never assigns
		// it.
		return folderId;
	}

	/**
	 * Runs a Live task: it logs the connection, prepares the device folder, creates every
	 * configured folder path beneath it, and then uploads each folder. It ends with an abort,
	 * failure or success log entry.
	 */
	private void syncToLiveDrive() {
		if (liveClient == null) {
			errorCode = 2002;
			return;
		} else {
			logMessage(context.getResources().getString(
					R.string.autoSyncLogConnectSuccess), 0);
		}
			
		setupLiveEnvironment();
		if (errorCode != 0) {
			return;
		}
		
		// Get all folders configured by user.
		Map<String, String> remoteFolders = new HashMap<String, String>();
		// Configured folders are joined by "@!@"; for example "/sdcard/DCIM@!@/sdcard/Music" gives
		// two entries.
		String[] folders = task.getLocalFolder().split("@!@");
		for (String folder : folders) {
			if (!TextUtils.isEmpty(folder)) {
				folder = folder.trim();
				logMessage(context.getResources().getString(
						R.string.msSettingFolder, folder), 0);
				
				// First we have to create the folder and its parents on server.
				folderId = rootFolderId;
				String[] folderLevels = folder.split("/");
				for (String folderLevel : folderLevels) {
					if (!TextUtils.isEmpty(folderLevel)) {
						folderId = getOrCreateLiveFolder(folderId, folderLevel);
						if (errorCode != 0) {
							return;
						}
					}
				}
				
				// The final id is stored under the trimmed path, which is also the key the upload
				// loop looks it up by.
				remoteFolders.put(folder, folderId);
			}
		}
		
		for (String folder : folders) {
			folder = folder.trim();
			
			// Upload all local files / folders.
			String targetFolderId = remoteFolders.get(folder);
			uploadLocalFolder(folder, targetFolderId);
		}
		
		// Code 12 is reported as a user abort, other nonzero codes as a local failure, and 0 as
		// completion with success marker 13.
		if (errorCode != 0) {
			if (errorCode == 12) {
				logMessage(context.getResources().getString(
						R.string.autoSyncUserAbort),
						errorCode);
			} else {
				logMessage(context.getResources().getString(
						R.string.autoSyncLogLocalFailure),
						errorCode);
			}
		} else {
			logMessage(context.getResources().getString(
					R.string.autoSyncLogSyncLocalComplete),
					13);
		}
	}

	/**
	 * Mirrors one local directory into remotePath plus the directory's name on the FTP server,
	 * creating that folder when missing. It uploads files not already present and recurses into
	 * subdirectories. Abort is checked only on entry.
	 */
	private void uploadFtpFolder(String remotePath, File localFolderObj)
			throws FTPAbortedException, FTPDataTransferException, FTPException,
			FTPIllegalReplyException, FTPListParseException, IOException {
		if (isAborted()) {
			errorCode = 12;
			return;
		}
		
		String targetPath = remotePath.trim();
		// First we have to create the folder and its parents on server.
		logMessage(context.getResources().getString(R.string.autoSyncLogUploadingLocal) + " \"" + localFolderObj.getName().trim() + "\"", 0);
		// The server's current directory must be the parent before ftpFolderExists and
		// createDirectory, which both work relative to it.
		ftpClient.changeDirectory(targetPath);
		if (!ftpFolderExists(localFolderObj.getName().trim())) {
			ftpClient.createDirectory(localFolderObj.getName().trim());
		}
		ftpClient.changeDirectory(localFolderObj.getName().trim());
		// The target folder is listed once, and the result is reused for every file comparison in
		// this directory.
		FTPFile[] existedFiles = ftpClient.list();
		
		String[] localFileNames = localFolderObj.list();
		if (localFileNames == null) {
			return;
		}
		for (String localFileName : localFileNames) {
			File curLocalFile = new File(localFolderObj, localFileName);
			if (curLocalFile.isDirectory()) {
				// The child's parent path is this folder's full remote path, built with joinPath.
				uploadFtpFolder(joinPath(targetPath, localFolderObj.getName().trim()), curLocalFile);
			} else if (curLocalFile.isFile()) {
				boolean toBeUpload = true;
				for (FTPFile ftpFile : existedFiles) {
					if (ftpFile.getType() != FTPFile.TYPE_DIRECTORY) {
						if (ftpFile.getName().equals(curLocalFile.getName()) &&
								ftpFile.getSize() == curLocalFile.length()) {
							toBeUpload = false;
							break;
						}
					}
				}
				
				if (toBeUpload) {
					// Recursing into a subdirectory moves the server's current directory, so it is
					// set back to this folder before each upload.
					ftpClient.changeDirectory(targetPath);
					ftpClient.changeDirectory(localFolderObj.getName().trim());
					logMessage(context.getResources().getString(
							R.string.autoSyncLogUploadingFile)
							+ " \""
							+ curLocalFile.getName() + "\" " + "("
							+ FileUtils.formatSizeLabel(curLocalFile.length())
							+ ")", 0);
					// The file is stored in the current directory under its own name, with
					// progress reported through listeners built from this thread and the UI
					// handler.
					ftpClient
							.upload(
									curLocalFile,
									new UploadProgressListener(
											curLocalFile,
											new TransferProgressReporter(this,
													handler)));

					if (task.getDeleteLocal() == 1) {
						if (!curLocalFile.delete()) {
							logMessage(
									context.getResources().getString(
											R.string.autoSyncDeleteFileFailure)
											+ " "
											+ curLocalFile.getName()
											+ " ("
											+ FileUtils
													.formatSizeLabel(curLocalFile
															.length()) + ")", 0);
						}
					}
				} else {
					logMessage(context.getResources().getString(
							R.string.autoSyncLogSkipFile)
							+ " \""
							+ curLocalFile.getName() + "\" " + "("
							+ FileUtils.formatSizeLabel(curLocalFile.length())
							+ ")", 0);

					if (task.getDeleteLocal() == 1) {
						if (!curLocalFile.delete()) {
							logMessage(
									context.getResources().getString(
											R.string.autoSyncDeleteFileFailure)
											+ " "
											+ curLocalFile.getName()
											+ " ("
											+ FileUtils
													.formatSizeLabel(curLocalFile
															.length()) + ")", 0);
						}
					}
				}
			}
		}
	}

	/**
	 * Synchronized together with isWaiting, so a change made on a callback thread is seen by the
	 * polling sync thread.
	 */
	synchronized void setWaiting(boolean waiting) {
		this.waiting = waiting;
	}

	/**
	 * Reports whether the server's current directory holds a subdirectory with exactly this
	 * trimmed name; callers must first change to the parent folder.
	 */
	private boolean ftpFolderExists(String folderName)
			throws FTPAbortedException, FTPDataTransferException, FTPException,
			FTPIllegalReplyException, FTPListParseException, IOException {
		folderName = folderName.trim();
		FTPFile[] fList = ftpClient.list();
		boolean found = false;
		for (FTPFile f : fList) {
			if (f.getType() == FTPFile.TYPE_DIRECTORY
					&& folderName.equals(f.getName())) {
				found = true;
				break;
			}
		}

		return found;
	}

	/**
	 * Joins with exactly one added slash when root lacks a trailing one: ("/home", "a") gives
	 * "/home/a", and ("/", "a") gives "/a".
	 */
	private String joinPath(String root, String child) {
		if (!root.endsWith("/")) {
			root += "/";
		}

		root += child;

		return root;
	}

	/**
	 * Every remote folder path is created before any upload starts, so uploadLocalFolderFtp can
	 * change directly into its target.
	 */
	private int syncAllLocalFolders() {
		String[] folders = task.getLocalFolder().split("@!@");
		// This local hides the errorCode field. Path creation stops at the first failing folder.
		// The upload loop continues past failures and returns the code of the last folder that
		// threw, else the field's 12 of a user abort.
		int errorCode = 0;
		for (String folder : folders) {
			errorCode = ensureFtpPath(folder);
			if (errorCode != 0) {
				return errorCode;
			}
		}

		for (String folder : folders) {
			// The exception types map to the same codes used by the connect step, ensureFtpFolder
			// and setupFtpRemoteFolder: 5 illegal state, 6 I/O, 7 illegal reply, 8 FTP error, 2
			// data transfer, 3 aborted, 4 list parse.
			try {
				uploadLocalFolderFtp(folder);
			} catch (IllegalStateException e) {
				errorCode = 5;
				e.printStackTrace();
				errorMessage = e.getMessage();
			} catch (IOException e) {
				errorCode = 6;
				e.printStackTrace();
				errorMessage = e.getMessage();
			} catch (FTPIllegalReplyException e) {
				errorCode = 7;
				e.printStackTrace();
				errorMessage = e.getMessage();
			} catch (FTPException e) {
				errorCode = 8;
				e.printStackTrace();
				errorMessage = e.getMessage();
			} catch (FTPDataTransferException e) {
				errorCode = 2;
				e.printStackTrace();
				errorMessage = e.getMessage();
			} catch (FTPAbortedException e) {
				errorCode = 3;
				e.printStackTrace();
				errorMessage = e.getMessage();
			} catch (FTPListParseException e) {
				errorCode = 4;
				e.printStackTrace();
				errorMessage = e.getMessage();
			}
		}

		return errorCode != 0 ? errorCode : this.errorCode;
	}

	/**
	 * Uploads the files of a local folder and its sub-folders to the FTP server.
	 * Files whose name and size match a remote file are skipped.
	 */
	public void uploadLocalFolderFtp(String localFolder)
			throws FTPAbortedException, FTPDataTransferException, FTPException,
			FTPIllegalReplyException, FTPListParseException, IOException {
		File localFolderObj = new File(localFolder);
		// The target is the same path ensureFtpPath built: remote root, device folder, then the
		// local path with localRoot removed from its front.
		String targetPath = remoteRoot + "/" + deviceName + "/"
				+ localFolder.replaceFirst(localRoot, "");
		targetPath = targetPath.trim();
		// Changing into the target only works after ensureFtpPath created it; failures are thrown
		// to syncAllLocalFolders.
		ftpClient.changeDirectory(targetPath);
		FTPFile[] existedFiles = ftpClient.list();

		File curLocalFile = null;
		// A folder that is gone or cannot be read ends here, as a subfolder does.
		String[] localFileNames = localFolderObj.list();
		if (localFileNames == null) {
			return;
		}
		for (String localFileName : localFileNames) {
			// Abort is checked before each entry, recording code 12 and leaving the loop.
			if (isAborted()) {
				errorCode = 12;
				break;
			}
			
			curLocalFile = new File(localFolderObj, localFileName);
			if (curLocalFile.isDirectory()) {
				uploadFtpFolder(targetPath, curLocalFile);
			} else {
				boolean toBeUpload = true;
				for (FTPFile ftpFile : existedFiles) {
					if (ftpFile.getType() == FTPFile.TYPE_DIRECTORY) {
						continue;
					}

					if (ftpFile.getName().equals(curLocalFile.getName())
							&& ftpFile.getSize() == curLocalFile.length()) {
						toBeUpload = false;
						break;
					}
				}

				if (toBeUpload) {
					// A preceding uploadFtpFolder call moves the current directory, so it is set
					// back before each upload.
					ftpClient.changeDirectory(targetPath);
					logMessage(context.getResources().getString(
							R.string.autoSyncLogUploadingFile)
							+ " "
							+ curLocalFile.getName()
							+ " ("
							+ FileUtils.formatSizeLabel(curLocalFile
									.length()) + ")", 0);
					ftpClient
							.upload(
									curLocalFile,
									new UploadProgressListener(
											curLocalFile,
											new TransferProgressReporter(this,
													handler)));
				} else {
					logMessage(context.getResources().getString(
							R.string.autoSyncLogSkipFile)
							+ " "
							+ curLocalFile.getName()
							+ " ("
							+ FileUtils.formatSizeLabel(curLocalFile.length())
							+ ")", 0);
				}

				// Deletion applies to uploaded and skipped files alike; a failed delete is only
				// logged.
				if (task.getDeleteLocal() == 1) {
					if (!curLocalFile.delete()) {
						logMessage(
								context.getResources().getString(
										R.string.autoSyncDeleteFileFailure)
										+ " "
										+ curLocalFile.getName()
										+ " ("
										+ FileUtils
												.formatSizeLabel(curLocalFile
														.length()) + ")", 0);
					}
				}
			}
		}
	}

	/**
	 * Creates on the server, one level at a time, the remote copy of a local folder path beneath
	 * remoteRoot/deviceName. localRoot is removed as a regular expression from the path's first
	 * match. For example, with localRoot "/storage/emulated/0", the path
	 * "/storage/emulated/0/DCIM/Camera" becomes "/DCIM/Camera". That ensures "DCIM" under the
	 * device folder and then "Camera" under DCIM, and returns the first nonzero code.
	 */
	private int ensureFtpPath(String path) {
		path = path.replaceFirst(localRoot, "");
		String[] folders = path.split("/");
		String curPath = remoteRoot + "/" + deviceName;
		int errorCode = 0;
		for (String folder : folders) {
			folder = folder.trim();
			// The empty piece before a leading slash, and any blank pieces, are skipped.
			if (folder == null || (folder != null && folder.length() <= 0)) {
				continue;
			}
			errorCode = ensureFtpFolder(curPath, folder);
			if (errorCode != 0) {
				return errorCode;
			}

			curPath += "/" + folder;
		}

		return errorCode;
	}

	/**
	 * Changes to ftpPath and creates folderName there unless a directory with that exact name is
	 * listed. It returns 0 on success or an exception code, after setting errorMessage.
	 */
	private int ensureFtpFolder(String ftpPath, String folderName) {
		int errorCode = 0;
		boolean found = false;
		folderName = folderName.trim();
		try {
			ftpClient.changeDirectory(ftpPath);
			FTPFile[] fList = ftpClient.list();
			for (FTPFile f : fList) {
				if (f.getType() == FTPFile.TYPE_DIRECTORY
						&& f.getName().equals(folderName)) {
					found = true;
					break;
				}
			}
			if (!found) {
				logMessage(context.getResources().getString(R.string.autoSyncLogCreateRemoteLocalFolder) + " (" + folderName
						+ ")", 0);
				ftpClient.createDirectory(folderName);
			}
		} catch (IllegalStateException e) {
			errorCode = 5;
			e.printStackTrace();
			errorMessage = e.getMessage();
		} catch (IOException e) {
			errorCode = 6;
			e.printStackTrace();
			errorMessage = e.getMessage();
		} catch (FTPIllegalReplyException e) {
			errorCode = 7;
			e.printStackTrace();
			errorMessage = e.getMessage();
		} catch (FTPException e) {
			errorCode = 8;
			e.printStackTrace();
			errorMessage = e.getMessage();
		} catch (FTPDataTransferException e) {
			errorCode = 2;
			e.printStackTrace();
			errorMessage = e.getMessage();
		} catch (FTPAbortedException e) {
			errorCode = 3;
			e.printStackTrace();
			errorMessage = e.getMessage();
		} catch (FTPListParseException e) {
			errorCode = 4;
			e.printStackTrace();
			errorMessage = e.getMessage();
		}

		return errorCode;
	}

	/**
	 * Makes sure the device folder exists directly under remoteRoot, creating it when absent. It
	 * returns 0 or an exception code and also sets errorMessage.
	 */
	private int setupFtpRemoteFolder() {
		boolean found = false;
		int errorCode = 0;
		logMessage(context.getResources().getString(R.string.autoSyncLogSetupEnv), 0);
		// An empty device name is replaced by a random 11-character string, so the remote folder
		// always has a name.
		if (deviceName == null
				|| (deviceName != null && deviceName.length() <= 0)) {
			deviceName = DeviceUtils.randomString(11, 1);
		}

		try {
			ftpClient.changeDirectory(remoteRoot);
			// The inner block maps the listing and transfer exceptions; the outer one maps those
			// from changing directory and creating the folder.
			try {
				FTPFile[] fList = ftpClient.list();
				for (FTPFile f : fList) {
					if (f.getType() == FTPFile.TYPE_DIRECTORY
							&& f.getName().equals(deviceName)) {
						found = true;
						break;
					}
				}

				if (!found) {
					logMessage(context.getResources().getString(R.string.autoSyncLogCreateFolder) + " "
							+ deviceName, 0);
					ftpClient.createDirectory(remoteRoot + "/" + deviceName);
				}
			} catch (FTPDataTransferException e) {
				errorCode = 2;
				e.printStackTrace();
				errorMessage = e.getMessage();
			} catch (FTPAbortedException e) {
				errorCode = 3;
				e.printStackTrace();
				errorMessage = e.getMessage();
			} catch (FTPListParseException e) {
				errorCode = 4;
				e.printStackTrace();
				errorMessage = e.getMessage();
			}
		} catch (IllegalStateException e) {
			errorCode = 5;
			e.printStackTrace();
			errorMessage = e.getMessage();
		} catch (IOException e) {
			errorCode = 6;
			e.printStackTrace();
			errorMessage = e.getMessage();
		} catch (FTPIllegalReplyException e) {
			errorCode = 7;
			e.printStackTrace();
			errorMessage = e.getMessage();
		} catch (FTPException e) {
			errorCode = 8;
			e.printStackTrace();
			errorMessage = e.getMessage();
		}

		return errorCode;
	}

	/**
	 * Runs a Baidu task synchronously: it ensures the device folder, creates a folder per
	 * configured entry, uploads each one, and logs the outcome.
	 */
	private void syncBaiduDrive() {
		BaiduPCSClient client = new BaiduPCSClient();
		client.setAccessToken(baiduToken);

		logMessage(context.getResources().getString(R.string.autoSyncLogConnectSuccess), 0);

		logMessage(context.getResources().getString(R.string.autoSyncLogSetupEnv), 0);

		PCSFileInfoResponse response = client.makeDir(baiduRemotePath);
		// Status codes 0 and 31061 both count as success here; any other code is stored in
		// errorCode and its server message logged, ending the task.
		if (response.status.errorCode == 0 ||
			response.status.errorCode == 31061) {
			logMessage(context.getResources().getString(R.string.autoSyncLogSetupEnvSuccess), 0);
		} else {
			errorCode = response.status.errorCode;
			logMessage(response.status.message, errorCode);
			return;
		}
		
		logMessage(context.getResources().getString(R.string.autoSyncLogSyncLocalFiles), 0);
		String[] folders = task.getLocalFolder().split("@!@");
		for (String folder : folders) {
			// Each configured folder is created under the device folder before uploading; the
			// results of these calls are not inspected.
			client.makeDir(baiduRemotePath + "/" + folder);
		}

		for (String folder : folders) {
			try {
				// An exception while uploading one folder is swallowed, so the next folder is
				// still tried; only codes set through errorCode reach the final log.
				uploadBaiduFolder(client, folder);
			} catch (Exception e) {
				
			}
		}
		
		if (errorCode != 0) {
			if (errorCode == 12) {
				logMessage(context.getResources().getString(
						R.string.autoSyncUserAbort),
						errorCode);
			} else {
				logMessage(context.getResources().getString(
						R.string.autoSyncLogLocalFailure),
						errorCode);
			}
		} else {
			logMessage(context.getResources().getString(
					R.string.autoSyncLogSyncLocalComplete),
					13);
		}
	}
	
	/**
	 * Searches the top of the Live drive for the device folder and creates it under "me/skydrive"
	 * when the search reports no match. On success it logs setup success; on failure errorCode is
	 * left nonzero for syncToLiveDrive.
	 */
	private void setupLiveEnvironment() {
		logMessage(context.getResources().getString(R.string.autoSyncLogSetupEnv), 0);
		
		folderFound = false;
		
		setWaiting(true);
		// The search listener receives this thread and is expected to set folderFound during the
		// wait.
		liveClient.getAsync("me/skydrive/files", new OneDriveFolderSearchListener(this));
		
		waitWhilePaused(500);
		
		if (errorCode != 0)
			return;
		
		// In the found branch this method leaves rootFolderId as it is.
		if (folderFound) {
			logMessage(context.getResources().getString(R.string.autoSyncLogSetupEnvSuccess), 0);
		} else {
			rootFolderId = getOrCreateLiveFolder("me/skydrive", deviceName);
			if (errorCode == 0) {
				logMessage(context.getResources().getString(R.string.autoSyncLogSetupEnvSuccess), 0);
			}
		}
	}
	
	/**
	 * Closes the FTP session if one is open and drops the client. Exceptions are only printed so
	 * the finally block in run continues on to close the database.
	 */
	private void disconnectFtp() {
		if (ftpClient != null) {
			if (ftpClient.isConnected()) {
				try {
					ftpClient.disconnect(true);
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (FTPIllegalReplyException e) {
					e.printStackTrace();
				} catch (FTPException e) {
					e.printStackTrace();
				}
			}
			
			ftpClient = null;
		}
	}

	/**
	 * Entry point of the thread. A task whose stored result is already 4, the value this method
	 * writes while running, is left alone. Otherwise the method marks the task, clears old logs,
	 * checks the network against the task's settings, and runs the Baidu (mode 1), Live (mode 10)
	 * or FTP path. Every return inside the try block passes through the finally block that records
	 * the result.
	 */
	@Override
	public void run() {
		// This branch runs before the try block, so it closes the database and sends the
		// completion broadcast itself, without changing the stored result.
		if (taskDb.getTaskResult(taskId) == 4) {
			taskDb.close();
			taskDb = null;

			if (!broadcastEnabled) {
				Intent localIntent = new Intent();
				localIntent.setAction("com.norletor.softdatacable.syncTaskLog");
				localIntent.putExtra("syncTaskLogDetail", taskId);
				context.sendBroadcast(localIntent);
			}
			
			return;
		}

		final int PID = android.os.Process.myPid();

		try {
			// Result 4 is stored with the process id before any work, so a second thread for the
			// same task sees it and exits.
			taskDb.updateResult(taskId, 4,
					System.currentTimeMillis(), "" + PID);

			// Old log rows are removed so the task's log holds only this run.
			taskDb.deleteLogs(taskId);

			task = taskDb.getTask(taskId);

			// Make sure the current network type is allowed for this task.
			int net = DeviceUtils.getNetworkType(context);
			// Network type 1 requires the task's Wi-Fi flag, 2 its mobile flag, and 0 means no
			// network; any other value is allowed to continue.
			if (net == 1 && task.getSyncWifi() != 1) {
				errorCode = 10;
				errorMessage = context.getResources().getString(
						R.string.autoSyncNetworkMismatchWifi);
				logMessage(context.getResources().getString(
						R.string.autoSyncNetworkMismatch), errorCode);
				return;
			} else if (net == 2 && task.getSyncMobile() != 1) {
				errorCode = 10;
				errorMessage = context.getResources().getString(
						R.string.autoSyncNetworkMismatchMobile);
				logMessage(context.getResources().getString(
						R.string.autoSyncNetworkMismatch), errorCode);
				return;
			} else if (net == 0) {
				errorCode = 11;
				errorMessage = context.getResources().getString(
						R.string.autoSyncNoNetwork);
				logMessage(context.getResources().getString(
						R.string.autoSyncNoNetwork), errorCode);
				return;
			}
			
			// Earlier checks all returned, so the code and detail start clean for the transfer
			// stage.
			errorCode = 0;
			errorMessage = "";
			
			// Mode 1 and mode 10 each return after their own sync; every other mode falls through
			// to FTP.
			if (task.getMode() == 1) {	// Target drive: Baidu
				if (baiduToken == null) {
					errorCode = 1001;
					taskDb.updateProgress(taskId, errorCode);
					logMessage(
							context.getResources()
							.getString(R.string.baiduErrorAuth),
							errorCode);
					return;
				}
				
				syncBaiduDrive();
				
				return;
			} else if (task.getMode() == 10) {
				// Microsoft Live Connect / OneDrive
				setWaiting(true);
				
				logMessage(context.getResources()
						.getString(R.string.autoSyncLogConnectRemote) + " (" + task.getRemoteAddr()
						+ ")", 0);
				
				LiveAuthClient auth = new LiveAuthClient(context, "YOUR_LIVE_CLIENT_ID");
				auth.initialize(Arrays.asList(LiveScopes.SCOPES),
						new LiveAuthCallback(this));
				
				waitWhilePaused(500);
				
				if (ready) {
					syncToLiveDrive();
				}
				
				return;
			}
			
			// A new client is created per run; disconnectFtp in the finally block releases it.
			ftpClient = new FTPClient();

			// Connect to remote FTP server.
			try {
				logMessage(context.getResources().getString(R.string.autoSyncLogConnectRemote)
						+ " (" + task.getRemoteAddr() + ":" + task.getRemotePort() + ") ...", 0);
				ftpClient.setCharset("UTF-8");
				ftpClient.connect(task.getRemoteAddr(), task.getRemotePort());
				String userName = task.getRemoteUser();
				// Without a configured user name the login is anonymous.
				if (userName != null && userName.length() > 0) {
					ftpClient.login(userName, task.getRemotePwd());
				} else {
					ftpClient.login("anonymous", "guest@mail.example");
				}
				// The client sends a keep-alive NOOP after 15000 ms of inactivity, keeping the
				// control connection open during long local work.
				ftpClient.setAutoNoopTimeout(15000);
				// The directory after login becomes remoteRoot, the base under which the device
				// folder is created.
				remoteRoot = ftpClient.currentDirectory();
			} catch (IllegalStateException e) {
				e.printStackTrace();
				errorCode = 5;
				errorMessage = e.getMessage();
			} catch (IOException e) {
				e.printStackTrace();
				errorCode = 6;
				errorMessage = e.getMessage();
			} catch (FTPIllegalReplyException e) {
				e.printStackTrace();
				errorCode = 7;
				errorMessage = e.getMessage();
			} catch (FTPException e) {
				e.printStackTrace();
				errorCode = 8;
				errorMessage = e.getMessage();
			}

			// The connection state, not the caught exception, decides failure here, so a failure
			// during login on an open connection still continues.
			if (!ftpClient.isConnected()) {
				taskDb.updateProgress(taskId, errorCode);
				logMessage(context.getResources().getString(
						R.string.autoSyncLogConnectFailre), errorCode);
				return;
			}

			logMessage(context.getResources().getString(R.string.autoSyncLogConnectSuccess), 0);
			// The device folder must exist before syncAllLocalFolders builds folder paths beneath
			// it.
			errorCode = setupFtpRemoteFolder();
			if (errorCode != 0) {
				// Find or create sub-folder in remote computer failed.
				taskDb.updateProgress(taskId, errorCode);
				logMessage(context.getResources().getString(
						R.string.autoSyncLogSetupEnvFail), errorCode);
				return;
			} else {
				logMessage(context.getResources().getString(
						R.string.autoSyncLogSetupEnvSuccess), 0);
			}
			
			logMessage(context.getResources().getString(R.string.autoSyncLogSyncLocalFiles), 0);
			errorCode = syncAllLocalFolders();
			if (errorCode != 0) {
				taskDb.updateProgress(taskId, errorCode);

				// Code 12 is logged as a user abort; any other nonzero code is logged as a local
				// failure.
				if (errorCode == 12) {
					logMessage(context.getResources().getString(
							R.string.autoSyncUserAbort),
							errorCode);
				} else {
					logMessage(context.getResources().getString(
							R.string.autoSyncLogLocalFailure),
							errorCode);
				}
			} else {
				logMessage(context.getResources().getString(
						R.string.autoSyncLogSyncLocalComplete),
						13);
			}
		} finally {
			// Update task results in local DB.
			taskDb.updateProgress(taskId, errorCode);

			// The stored result becomes 1 when errorCode is 0 and 2 otherwise, replacing the 4
			// written at start.
			if (errorCode == 0) {
				taskDb.updateResult(taskId, 1,
						System.currentTimeMillis(), "" + PID);
			} else {
				taskDb.updateResult(taskId, 2,
						System.currentTimeMillis(), "" + PID);
			}

			// Runs for every path; with no FTP client it does nothing.
			disconnectFtp();

			taskDb.close();
			taskDb = null;
			// Without per-log broadcasts, a single broadcast carrying the task id announces that
			// the run has ended.
			if (!broadcastEnabled) {
				Intent localIntent = new Intent();
				localIntent.setAction("com.norletor.softdatacable.syncTaskLog");
				localIntent.putExtra("syncTaskLogDetail", taskId);
				context.sendBroadcast(localIntent);
			}

			// The flag stays set after the run ends, so isAborted reports true from then on.
			setAborted(true);
		}
	}

	/**
	 * Public so another thread can cancel; upload loops notice it at their next check and record
	 * code 12.
	 */
	public synchronized void setAborted(boolean aborted) {
		this.aborted = aborted;
	}

	public synchronized boolean isAborted() {
		return this.aborted;
	}

	/**
	 * Read by waitWhilePaused on the sync thread while callbacks change the flag through
	 * setWaiting.
	 */
	synchronized private boolean isWaiting() {
		return waiting;
	}
}
