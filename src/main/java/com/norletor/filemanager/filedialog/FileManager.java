/*
 * Runs one activity that lists files or installed apps and moves them between two phones. A
 * listing starts in switchMode or browseTo, which give the path to a fresh FileListLoadTask. On
 * its worker thread, loadFileList or loadAppList builds FileItem rows sorted by sortMode, with a
 * back row first below the top folder. fileItems and selectedPositions are shared by the adapters,
 * the selection code and the menus, and browseTo clears the positions whenever a new list is asked
 * for. As host it raises an open hotspot, binds A2AServerService and talks to it through
 * Messengers; as the joining phone it connects on its own thread, posts session events to
 * messageHandler and sends its notices to the host through a single-thread executor.
 */
package com.norletor.filemanager.filedialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.common.util.DeviceUtils;
import com.norletor.apdatacable.A2AServerService;
import com.norletor.apdatacable.A2AconnectPopup;
import com.norletor.apdatacable.A2AjoinNetwork;
import com.norletor.apdatacable.FtpManager;
import com.norletor.apdatacable.ListItem;
import com.norletor.apdatacable.PushTargetAdapter;
import com.norletor.apdatacable.WifiApHelper;
import com.norletor.filemanager.filedialog.util.FileUtils;
import com.norletor.filemanager.filedialog.util.ShellCommands;
import com.norletor.ftpservice.Defaults;
import com.norletor.ftpservice.SessionThread;
import com.norletor.softdatacable.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * The file manager tab. It browses the received-files folder (mode 0), the whole file system (mode
 * 1) or the installed apps (mode 2), and it is both ends of a phone-to-phone connection: the host
 * that pushes files through A2AServerService, or the joining phone that downloads them.
 */
public class FileManager extends Activity implements SessionThread.STReceiver {
	// Request codes; 2 is OpenFileClickListener's.
	static final int REQUEST_CONNECT = 1;
	/**
	 * Result code of A2AjoinNetwork; onActivityResult reads the host address, names and port from
	 * that result for RemoteConnectTask.
	 */
	static final int REQUEST_JOIN = 3;

	// Hotspot-start timeout; NetworkStateReceiver cancels it once the host is up.
	static Timer broadcastTimer;
	// the worker that writes the joining side's lines to the host, one after another
	private final ExecutorService hostLines = Executors.newSingleThreadExecutor();

	/**
	 * Receives what codes 2, 3, 8 and 14, posted by the joining-side methods below.
	 */
	Handler messageHandler = new FileManagerHandler(this);
	/**
	 * Target of replyMessenger, so answers from A2AServerService arrive here.
	 */
	Handler serviceHandler = new HostServiceHandler(this);
	Handler uiHandler = new FileManagerUiHandler(this);
	final Object timerLock = new Object();

	// Listing
	private ArrayList<FileItem> fileItems = new ArrayList<FileItem>();
	/**
	 * 0 is the received-files folder, 1 the whole file system, 2 the installed apps; switchMode is
	 * the only setter shown.
	 */
	private int browseMode = 0;
	/**
	 * The folder last asked for; it stays the searched folder while search results are shown,
	 * which is how Back returns to it.
	 */
	String listPath;
	String storagePath;
	FileListLoadTask listLoader;
	AbsListView fileListView;
	BaseAdapter fileAdapter;
	/**
	 * Both adapters are built over the same listing in onCreate; updateViewStyle picks one as
	 * fileAdapter.
	 */
	BaseFileAdapter listAdapter;
	GridFileAdapter gridAdapter;
	ProgressDialog loadingDialog;
	boolean showHiddenFiles;
	int sortMode;
	boolean keepMobileData;
	boolean showSystemApps;
	SharedPreferences preferences;
	SharedPreferences settings;
	PreferenceChangeListener preferenceListener;
	NetworkStateReceiver networkReceiver;
	View bottomBar;
	View mainMenuBar, pasteMenuBar, multiMenuBar;
	TextView statusView;
	ColorStateList statusColors;
	Dialog refreshDialog;
	boolean ignoreRefresh;

	// Open, select
	FileItem selectedItem;
	boolean multiSelectMode;
	/**
	 * Positions into fileItems, not the items themselves; they lose meaning once the list changes,
	 * so browseTo clears them.
	 */
	private ArrayList<Integer> selectedPositions = new ArrayList<Integer>();

	// Operations, sort
	FileDialog operationHandler;
	private boolean rootMode = false;
	ShellCommands shellCommands = new ShellCommands(Runtime.getRuntime());
	FileTimeComparator primaryComparator = new FileTimeComparator();
	FileSizeComparator secondaryComparator = new FileSizeComparator();
	boolean sortDescending;

	// Search
	boolean isSearching;
	SearchRequestListener searchListener = new SearchListener(this);
	ArrayList<FileItem> searchResults;
	SearchState searchState = new SearchState();
	String statusText;
	boolean wildcardSearch;
	// Set by uiHandler 22: Back leaves the search results.
	boolean showingResults;

	// Host side
	boolean hotspotStarting, serverStarted, hostReady;
	String deviceName;
	ArrayList<ListItem> connectedClients = new ArrayList<ListItem>();
	BaseAdapter userAdapter;
	ArrayList pushQueue;
	boolean transferFinished;
	MediaPlayer mediaPlayer;
	boolean silentMode;
	Messenger serviceMessenger;
	Messenger replyMessenger;
	HostServiceConnection serviceConnection = new HostServiceConnection(this);

	// Joining side
	volatile SessionThread remoteConnection;
	String hostIp, remoteName, hotspotSsid;
	FtpManager ftpManager;
	android.app.ProgressDialog transferDialog;
	/**
	 * Byte size of the current download and the divisor in updateProgress; while it is 0, progress
	 * is not shown.
	 */
	long transferSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filemanager);
		operationHandler = new FileDialog(this);
		listLoader = new FileListLoadTask(this);
		replyMessenger = new Messenger(serviceHandler);
		// preferences is this screen's own store (device id, SSID, view style); settings holds the
		// user options read below.
		preferences = getSharedPreferences("DMfileManager", 0);
		settings = getSharedPreferences(Defaults.getSettingsName(), Defaults.getSettingsMode());
		showHiddenFiles = settings.getBoolean("pref_dpShowHiddenFiles", false);
		keepMobileData = settings.getBoolean("pref_keepMobileDataConnection", false);
		silentMode = settings.getBoolean("pref_dpSilentMode", false);
		try {
			// A missing or non-numeric value leaves sortMode at 0, which is name order.
			sortMode = Integer.parseInt(settings.getString("prefs_sort_mode", "0"));
		} catch (Exception e) {
		}
		// The id is a field of the colon-separated connect line, so a MAC address (the fallback of
		// getDeviceIdentifier, 02:00:00:00:00:00 on every newer phone) gives way to a stored random id.
		deviceName = DeviceUtils.getDeviceIdentifier(this);
		if (deviceName == null || deviceName.contains(":")) {
			deviceName = preferences.getString("dp_deviceId", null);
			if (deviceName == null) {
				// Generated once and committed, so every later start reuses the same id.
				deviceName = DeviceUtils.randomString(12, 1);
				preferences.edit().putString("dp_deviceId", deviceName).commit();
			}
		}
		storagePath = FileUtils.storageDir(this);
		// The top folder of mode 0 is also the first folder listed.
		listPath = storagePath;

		statusView = (TextView) findViewById(R.id.statusLine);
		statusColors = statusView.getTextColors();
		bottomBar = findViewById(R.id.bottomBar);
		mainMenuBar = findViewById(R.id.mainMenuBar);
		pasteMenuBar = findViewById(R.id.pasteMenuBar);
		multiMenuBar = findViewById(R.id.multiMenuBar);
		MenuClickListener menuClickListener = new MenuClickListener(this);
		MenuLongClickListener menuLongClickListener = new MenuLongClickListener(this);
		// The same click and long-click listener objects serve all fourteen buttons.
		int[] buttons = { R.id.menu_parentFolder, R.id.menu_newFolder, R.id.menu_sortMode,
				R.id.menu_multiMode, R.id.menu_folderSearch, R.id.paste_parentFolder,
				R.id.pasteNewFolder, R.id.menu_paste, R.id.menu_cancel, R.id.menu_copy,
				R.id.menu_cut, R.id.menu_delete, R.id.menu_directPush, R.id.menu_back };
		for (int id : buttons) {
			View button = findViewById(id);
			button.setOnClickListener(menuClickListener);
			button.setOnLongClickListener(menuLongClickListener);
		}

		// One listing object backs both the list adapter and the grid adapter.
		DirectoryListing listing = new DirectoryListing(null, null, listPath);
		listAdapter = new BaseFileAdapter(this, listing, 0);
		gridAdapter = new GridFileAdapter(this, listing, 0);
		ListView list = (ListView) findViewById(R.id.fileList);
		GridView grid = (GridView) findViewById(R.id.fileGrid);
		list.setAdapter(listAdapter);
		grid.setAdapter(gridAdapter);
		ItemClickListener itemClickListener = new ItemClickListener(this);
		ItemLongClickListener itemLongClickListener = new ItemLongClickListener(this);
		list.setOnItemClickListener(itemClickListener);
		list.setOnItemLongClickListener(itemLongClickListener);
		grid.setOnItemClickListener(itemClickListener);
		grid.setOnItemLongClickListener(itemLongClickListener);

		userAdapter = new UserRecordAdapter(this, this, R.layout.a2auserrecord, connectedClients);
		((ListView) findViewById(R.id.userList)).setAdapter(userAdapter);

		// The listener applies the theme and the list/grid choice now, and follows later changes.
		preferenceListener = new PreferenceChangeListener(this);
		preferenceListener.onSharedPreferenceChanged(settings, "prefs_theme_list");
		preferenceListener.onSharedPreferenceChanged(settings, "prefs_dpBrowse_mode");
		settings.registerOnSharedPreferenceChangeListener(preferenceListener);

		networkReceiver = new NetworkStateReceiver(this);
		// Tethering and connectivity changes both go to networkReceiver, which onDestroy
		// unregisters.
		IntentFilter filter = new IntentFilter("android.net.conn.TETHER_STATE_CHANGED");
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(networkReceiver, filter);

		// Files shared from another app arrive listed and selected for sending.
		Intent intent = getIntent();
		String action = intent.getAction();
		// Shared paths arrive either as a list under GETFILES or as one path under GETFILE; both
		// go to showSharedFiles instead of a first listing.
		if ("com.norletor.filemanager.action.GETFILES".equals(action)) {
			showSharedFiles(intent.getStringArrayListExtra("com.norletor.filemanager.action.GETFILES.ADDR"));
		} else if ("com.norletor.filemanager.action.GETFILE".equals(action)) {
			ArrayList<String> paths = new ArrayList<String>();
			paths.add(intent.getStringExtra("com.norletor.filemanager.action.GETFILE.ADDR"));
			showSharedFiles(paths);
		} else {
			// force is needed because browseMode already starts at 0, so without it switchMode
			// would return and nothing would be listed.
			switchMode(0, true);
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(networkReceiver);
		settings.unregisterOnSharedPreferenceChangeListener(preferenceListener);
		// hostReady marks a live binding; unbinding a service that is not bound throws
		// IllegalArgumentException.
		if (hostReady) {
			unbindService(serviceConnection);
			hostReady = false;
		}
		// The timer is static, so it is nulled as well as cancelled, leaving no scheduled task
		// behind this activity.
		if (broadcastTimer != null) {
			broadcastTimer.cancel();
			broadcastTimer = null;
		}
		// Lines already queued still run; a later execute on the executor would be rejected.
		hostLines.shutdown();
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}

	/**
	 * Each existing path becomes a row and is selected at the position it takes, so positions stay
	 * contiguous. For the paths a, gone and b, the rows are a and b and the selected positions are
	 * 0 and 1. No back row is added, and the multi-select bar is shown at once.
	 */
	private void showSharedFiles(ArrayList<String> paths) {
		fileItems.clear();
		selectedPositions.clear();
		for (String path : paths) {
			File file = new File(path);
			if (file.exists()) {
				selectedPositions.add(Integer.valueOf(fileItems.size()));
				fileItems.add(new FileItem(file));
			}
		}
		multiSelectMode = true;
		mainMenuBar.setVisibility(View.GONE);
		pasteMenuBar.setVisibility(View.GONE);
		multiMenuBar.setVisibility(View.VISIBLE);
		showTitleText(getString(R.string.multiMode));
		fileAdapter.notifyDataSetChanged();
	}

	// ---- Listing, modes, settings ----

	public ArrayList<FileItem> getFileItems() {
		return fileItems;
	}

	public int getBrowseMode() {
		return browseMode;
	}

	public String getCurrentPath() {
		return listPath;
	}

	public void browseTo(String path) {
		listPath = path;
		// Any new listing ends the display of search results.
		showingResults = false;
		// Old positions would point at rows of the new list.
		selectedPositions.clear();
		// Keeps at most one loading dialog on screen.
		if (loadingDialog != null && loadingDialog.isShowing())
			loadingDialog.dismiss();
		loadingDialog = ProgressDialog.show(this, null, getString(R.string.loadingTxt), true, true);
		// Each listing gets a fresh loader; the one made in onCreate is replaced here without
		// being run.
		listLoader = new FileListLoadTask(this);
		// The cast makes the String array the varargs array itself, so the loader receives one
		// String parameter.
		listLoader.execute((Object[]) new String[] { path });
	}

	/** Runs on the loader's worker thread. Null keeps the shown list. */
	public List loadFileList(String path) {
		// listFiles gives null for a path that is not a folder or cannot be read.
		File[] files = new File(path).listFiles();
		if (files == null)
			return null;
		ArrayList<FileItem> items = new ArrayList<FileItem>();
		for (File file : files) {
			// Names starting with a dot are left out unless showHiddenFiles is on.
			if (showHiddenFiles || !file.getName().startsWith("."))
				items.add(new FileItem(file));
		}
		// Even modes go up (A to Z, oldest, smallest first), odd modes go down.
		switch (sortMode) {
		// reverseOrder flips FileItem's case-insensitive name order, so the list runs from Z to A.
		case 1:
			Collections.sort(items, Collections.reverseOrder());
			break;
		case 2:
		case 3:
			FileTimeComparator timeComparator = new FileTimeComparator();
			// Only modes 3 and 5 pass true to setAscending.
			timeComparator.setAscending(sortMode == 3);
			Collections.sort(items, timeComparator);
			break;
		case 4:
		case 5:
			FileSizeComparator sizeComparator = new FileSizeComparator();
			sizeComparator.setAscending(sortMode == 5);
			Collections.sort(items, sizeComparator);
			break;
		// Mode 0 and any unknown value, such as 9, fall back to name order.
		default:
			Collections.sort(items);
		}
		// Below the top folder of the mode the first row goes up one folder.
		if (!isTopFolder(path))
			items.add(0, backRow(FileUtils.parentDirectory(path)));
		return items;
	}

	/** "/" in mode 1 and the storage folder in mode 0 have no parent to go to; the app list none. */
	private boolean isTopFolder(String path) {
		// Mode 2 always counts as top. In mode 1 the test is an exact match with "/", so "/sdcard"
		// still gets a back row to its parent.
		return browseMode == 2 || path.equals(browseMode == 1 ? "/" : storagePath);
	}

	/** The row of type 10: up one folder, or back from the search results. */
	FileItem backRow(String path) {
		// Size and time are 0 and there is no remote path; openItem recognises this row by its
		// type alone.
		return new FileItem(getString(R.string.parentDir), path, null, FileItem.TYPE_BACK, 0L, 0L);
	}

	/** The rows that sorting may move: all but the back row. */
	public List<FileItem> getSortableItems() {
		// loadFileList puts the back row at index 0 after sorting. The returned subList is a view,
		// so sorting it reorders fileItems itself.
		boolean back = !fileItems.isEmpty() && fileItems.get(0).getType() == FileItem.TYPE_BACK;
		return fileItems.subList(back ? 1 : 0, fileItems.size());
	}

	/** Runs on the loader's worker thread: the downloaded apps, or the system apps. */
	public List loadAppList() {
		PackageManager packageManager = getPackageManager();
		ArrayList<FileItem> items = new ArrayList<FileItem>();
		for (ApplicationInfo info : packageManager.getInstalledApplications(0)) {
			// Only one kind is listed at a time: system apps when showSystemApps is set, otherwise
			// the rest. Entries without a sourceDir are skipped.
			boolean system = (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
			if (system != showSystemApps || info.sourceDir == null)
				continue;
			String label = info.loadLabel(packageManager).toString();
			File apk = new File(info.sourceDir);
			// path is the APK on disk; remotePath is the label plus ".apk", the name that openItem
			// uses to look up the MIME type.
			items.add(new FileItem(label, info.sourceDir, label + ".apk", FileItem.TYPE_APP, apk.length(), apk.lastModified()));
		}
		// Natural order sorts by label, ignoring case.
		Collections.sort(items);
		return items;
	}

	public void switchMode(int mode, boolean force) {
		// Choosing the current mode again does nothing unless force is set.
		if (mode == browseMode && !force)
			return;
		browseMode = mode;
		ImageView parentFolderImage = (ImageView) findViewById(R.id.parentFolderImg);
		if (mode == 2) {
			// Entering mode 2 always starts with the non-system apps.
			showSystemApps = false;
			// isTopFolder treats every path as top in mode 2, so the app list never gets a back
			// row.
			listPath = "/data/app";
			parentFolderImage.setImageResource(R.drawable.ic_sysapp);
		} else {
			listPath = (mode == 1) ? "/" : storagePath;
			parentFolderImage.setImageResource(android.R.drawable.ic_menu_search);
		}
		// Leaving multi-select refreshes the adapter; the bars are then reset to the main one.
		if (multiSelectMode)
			setMultiSelectMode(false);
		mainMenuBar.setVisibility(View.VISIBLE);
		pasteMenuBar.setVisibility(View.GONE);
		multiMenuBar.setVisibility(View.GONE);
		browseTo(listPath);
	}

	public void goToParentFolder() {
		browseTo(FileUtils.parentDirectory(listPath));
	}

	public void updateViewStyle() {
		AbsListView list = (AbsListView) findViewById(R.id.fileList);
		AbsListView grid = (AbsListView) findViewById(R.id.fileGrid);
		// Style 2 is the grid; 1, the default when unset, and any other value give the list.
		if (preferences.getInt("FMviewStyle", 1) == 2) {
			list.setVisibility(View.GONE);
			grid.setVisibility(View.VISIBLE);
			fileListView = grid;
			fileAdapter = gridAdapter;
		} else {
			grid.setVisibility(View.GONE);
			list.setVisibility(View.VISIBLE);
			fileListView = list;
			fileAdapter = listAdapter;
		}
		fileAdapter.notifyDataSetChanged();
	}

	// ---- Open, select, bars ----

	public void openItem(FileItem item) {
		// Stored for back rows and folders too.
		selectedItem = item;
		if (item.getType() == FileItem.TYPE_BACK) {
			// While search results are shown, the back row reloads listPath, the folder that was
			// searched, instead of going to its parent.
			if (showingResults)
				browseTo(listPath);
			else
				goToParentFolder();
			return;
		}
		if (item.getType() == FileItem.TYPE_FOLDER) {
			browseTo(item.getPath());
			return;
		}
		String name = item.getName();
		if (item.getType() == FileItem.TYPE_APP)
			name = item.getRemotePath();
		String type = null;
		int dot = name.lastIndexOf('.');
		// Takes the text after the last dot, lowercased with Locale.US, so "PHOTO.JPG" looks up
		// "jpg". A name without a dot, or an unknown extension, leaves type null.
		if (dot >= 0)
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
					name.substring(dot + 1).toLowerCase(Locale.US));
		if (type == null) {
			// No known type: the user picks one.
			operationHandler.setName(item.getName());
			operationHandler.setPath(item.getPath());
			operationHandler.execute(null, 1);
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(item.getPath())), type);
		// If no app handles the type, ActivityNotFoundException is turned into a toast.
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, R.string.can_not_open_file, Toast.LENGTH_SHORT).show();
		}
	}

	public void setMultiSelectMode(boolean on) {
		multiSelectMode = on;
		fileAdapter.notifyDataSetChanged();
	}

	/** Toggles the selection of a row in multi-select mode. */
	void toggleSelection(int position) {
		// The back row can never be selected.
		if (fileItems.get(position).getType() == FileItem.TYPE_BACK)
			return;
		// Boxing selects remove(Object), which removes the value, not the entry at that index. A
		// position that was removed is now deselected; one that was not found is added.
		Integer value = Integer.valueOf(position);
		if (!selectedPositions.remove(value))
			selectedPositions.add(value);
		fileAdapter.notifyDataSetChanged();
	}

	public int getSelectedCount() {
		return selectedPositions.size();
	}

	public List getSelectedPositions() {
		// Returns the live list, not a copy, so a caller's changes change the selection.
		return selectedPositions;
	}

	public void clearSelection() {
		selectedPositions.clear();
		fileAdapter.notifyDataSetChanged();
	}

	/**
	 * Restores the default color that showStatus may have changed.
	 */
	public void showTitleText(String text) {
		statusView.setTextColor(statusColors);
		statusView.setText(text);
	}

	// ---- Operations, sort ----

	public boolean isRootMode() {
		return rootMode;
	}

	public void createNewFolder() {
		new AlertDialog.Builder(this).setTitle(R.string.menuNewDir)
				.setItems(R.array.fm_newItems, new NewItemListener(this)).show();
	}

	public void showSortDialog() {
		new AlertDialog.Builder(this).setTitle(R.string.sortTitleTxt)
				.setItems(R.array.fm_sortItems, new SortOrderListener(this)).show();
	}

	// ---- Search ----

	public void beginSearch(String keyword) {
		showTitleText(getString(R.string.searching));
	}

	/** Runs on the search thread: adds the entries below dir whose name matches the pattern. */
	public void searchFiles(List out, File dir, String pattern, boolean caseSensitive) {
		Pattern regex;
		// An invalid pattern ends the search with no results instead of throwing.
		try {
			// Without caseSensitive, the CASE_INSENSITIVE flag is added.
			regex = caseSensitive ? Pattern.compile(pattern) : Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
		} catch (Exception e) {
			return;
		}
		searchTree(out, dir, regex);
	}

	private void searchTree(List out, File dir, Pattern regex) {
		File[] files = dir.listFiles();
		// An unreadable folder adds nothing and ends this branch.
		if (files == null)
			return;
		for (File file : files) {
			// When hidden files are off, a hidden folder is skipped together with its contents.
			if (!showHiddenFiles && file.getName().startsWith("."))
				continue;
			// matches needs the whole name to fit: "txt" does not match "a.txt", but ".*txt" does.
			if (regex.matcher(file.getName()).matches())
				out.add(new FileItem(file));
			// getCanonicalPath can throw IOException; that folder is then not searched.
			try {
				// Links are not followed, so a loop of links cannot recurse forever.
				if (file.isDirectory() && file.getCanonicalPath().equals(file.getAbsolutePath()))
					searchTree(out, file, regex);
			} catch (Exception e) {
			}
		}
	}

	// ---- Status line ----

	public void showStatus(int code, int level, String text) {
		// Code 17 replaces the given text with the hotspot-failed message.
		if (code == 17)
			text = getString(R.string.fm_hotspotFailed);
		// level indexes red, blue and green; processUserMessage uses 2 for done, 0 for an error
		// and 1 for progress.
		int[] colors = { R.color.red, R.color.blue, R.color.green };
		// Code -1, or a level outside 0 to 2, keeps the default colors, so colors is never indexed
		// out of range.
		if (code == -1 || level < 0 || level > 2)
			statusView.setTextColor(statusColors);
		else
			statusView.setTextColor(getResources().getColor(colors[level]));
		statusView.setText(text);
	}

	// ---- Host side ----

	private void startHosting() {
		WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		// Wi-Fi is switched off before the hotspot is requested.
		wifi.setWifiEnabled(false);
		WifiConfiguration wifiConfig = new WifiConfiguration();
		wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
		wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
		// KeyMgmt NONE makes an open network, and no password is set.
		wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		// The SSID is made once and stored, so the hotspot keeps the same name on later starts.
		hotspotSsid = preferences.getString("dp_ssid", null);
		if (hotspotSsid == null) {
			hotspotSsid = DeviceUtils.randomString(11, 100);
			preferences.edit().putString("dp_ssid", hotspotSsid).commit();
		}
		wifiConfig.SSID = hotspotSsid;
		WifiApHelper.setWifiApEnabled(wifi, wifiConfig, true);
		// serverStarted stays false here; hotspotStarting tells resetConnection that there is a
		// hotspot to stop.
		serverStarted = false;
		hotspotStarting = true;
		// An earlier timer is cancelled so that only one timeout is pending.
		if (broadcastTimer != null)
			broadcastTimer.cancel();
		broadcastTimer = new Timer();
		// HotspotTimeoutTask runs after 15000 ms unless it is cancelled first.
		broadcastTimer.schedule(new HotspotTimeoutTask(this), 15000L);
	}

	public void prepareHost() {
		// BIND_AUTO_CREATE creates the service if needed. hostReady is set at once, so onDestroy
		// and resetConnection unbind even before the connection completes.
		bindService(new Intent(this, A2AServerService.class), serviceConnection, BIND_AUTO_CREATE);
		hostReady = true;
	}

	public void addConnectedUser(String name, String meid, String model) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(name)
				.setMessage(getString(R.string.fm_acceptQuestion, name, model));
		ConnectAcceptListener acceptListener = new ConnectAcceptListener(this, meid, name, model);
		// A meid stored as true in remmeid.xml is accepted at once: the listener receives a dialog
		// that is created but never shown, with BUTTON_POSITIVE.
		if (getSharedPreferences("remmeid.xml", 0).getBoolean(meid, false)) {
			acceptListener.onClick(builder.create(), Dialog.BUTTON_POSITIVE);
			return;
		}
		CheckBox remember = new CheckBox(this);
		remember.setText(R.string.fm_remember);
		remember.setOnClickListener(new RememberCheckListener(this, meid));
		// The dialog cannot be cancelled, so the request ends only through Accept or Reject.
		builder.setView(remember).setCancelable(false)
				.setPositiveButton(R.string.fm_accept, acceptListener)
				.setNegativeButton(R.string.fm_reject, new ConnectRejectListener(this, meid)).show();
	}

	public void sendReply(int what, String meid) {
		Bundle bundle = new Bundle();
		bundle.putString("meid", meid);
		sendToService(what, bundle);
	}

	public void sendCommand(int what, String meid, String path) {
		Bundle bundle = new Bundle();
		bundle.putString("meid", meid);
		bundle.putString("a2ad_path", path);
		sendToService(what, bundle);
	}

	private void sendToService(int what, Object obj) {
		// Before the service is connected, or after resetConnection, messages are dropped without
		// notice.
		if (serviceMessenger == null)
			return;
		Message message = Message.obtain(null, what, obj);
		// replyTo lets the service answer through serviceHandler.
		message.replyTo = replyMessenger;
		try {
			serviceMessenger.send(message);
		} catch (RemoteException e) {
			// A dead service is only logged.
			e.printStackTrace();
		}
	}

	public void pushFile(FileItem item) {
		String path = item.getPath();
		// With exactly one client, outside app mode, the file goes straight to it with command 8
		// and its value as meid. Otherwise, including app mode with one client, a chooser of
		// connected clients opens.
		if (connectedClients.size() == 1 && browseMode != 2) {
			sendCommand(8, connectedClients.get(0).getValue(), path);
			return;
		}
		Dialog chooser = new Dialog(this);
		chooser.setTitle(R.string.pushAllTitle);
		ListView targets = new ListView(this);
		targets.setAdapter(new PushTargetAdapter(this, R.layout.a2ahostrecord, connectedClients));
		targets.setOnItemClickListener(new PushTargetClickListener(this, chooser, path));
		chooser.setContentView(targets);
		chooser.show();
	}

	/** Progress of a push, from the service (push_* keys). */
	public void processUserMessage(Bundle bundle) {
		String name = bundle.getString("push_filename");
		// A finished push shows in green, an error in red, and anything else is progress in blue.
		if (bundle.getBoolean("push_complete", false)) {
			showStatus(0, 2, name);
		} else if (bundle.getString("push_error") != null) {
			showStatus(0, 0, name + " " + bundle.getString("push_error"));
		} else {
			long max = bundle.getLong("push_maxLength");
			long progress = bundle.getLong("push_progress");
			String speed = bundle.get("push_speed") == null ? "" : " " + bundle.get("push_speed");
			// Percent is progress*100/max in long arithmetic, truncated: 512 of 2048 gives 25%. A
			// max of 0 shows 0% instead of dividing.
			showStatus(0, 1, name + " " + (max > 0 ? progress * 100 / max : 0) + "%" + speed);
		}
	}

	/** Leaves the host: the command session and the FTP client end. */
	private void dropRemoteConnection() {
		// Each part is nulled after closing, so a second call does nothing.
		if (remoteConnection != null) {
			remoteConnection.quit();
			remoteConnection = null;
		}
		if (ftpManager != null) {
			// The transfer is aborted before the client disconnects.
			ftpManager.abortTransfer();
			ftpManager.disconnect();
			ftpManager = null;
		}
	}

	public void resetConnection() {
		dropRemoteConnection();
		// Message 2 goes out before unbinding, because sendToService drops everything once
		// serviceMessenger is null.
		if (hostReady) {
			sendToService(2, null);
			unbindService(serviceConnection);
			serviceMessenger = null;
			hostReady = false;
		}
		// The service and the hotspot are stopped only if hosting had begun.
		if (serverStarted || hotspotStarting) {
			stopService(new Intent(this, A2AServerService.class));
			WifiApHelper.setWifiApEnabled((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE), false);
		}
		if (broadcastTimer != null) {
			broadcastTimer.cancel();
			broadcastTimer = null;
		}
		serverStarted = false;
		hotspotStarting = false;
		connectedClients.clear();
		userAdapter.notifyDataSetChanged();
	}

	// ---- Joining side ----

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or empty result does nothing.
		if (resultCode != RESULT_OK || data == null)
			return;
		if (requestCode == REQUEST_CONNECT) {
			// 1 starts hosting; 2 opens A2AjoinNetwork, whose result comes back as REQUEST_JOIN;
			// 0, the default, does nothing.
			int action = data.getIntExtra("action_network", 0);
			if (action == 1)
				startHosting();
			else if (action == 2)
				startActivityForResult(new Intent(this, A2AjoinNetwork.class), REQUEST_JOIN);
		} else if (requestCode == REQUEST_JOIN) {
			hostIp = data.getStringExtra("conn_hostip");
			remoteName = data.getStringExtra("conn_remoteName");
			hotspotSsid = data.getStringExtra("conn_ssid");
			// The connection runs on its own thread; the port is 18988 when the extra is missing.
			new Thread(new RemoteConnectTask(this, data.getIntExtra("conn_hostport", 18988),
					data.getStringExtra("conn_localName"))).start();
		}
	}

	/**
	 * This method and the next three only pack their arguments and post to messageHandler (what 2,
	 * 3, 8 and 14), so the work runs on the handler's thread, not the caller's.
	 */
	public void connectServerRsp(String ip, String username, String password) {
		Bundle bundle = new Bundle();
		bundle.putString("host_ip", ip);
		bundle.putString("host_username", username);
		bundle.putString("host_password", password);
		messageHandler.obtainMessage(2, bundle).sendToTarget();
	}

	public void serverDisconnected() {
		messageHandler.sendEmptyMessage(3);
	}

	public void forceDownload(String file, boolean isFolder) {
		Bundle bundle = new Bundle();
		bundle.putString("down_path", file);
		bundle.putBoolean("down_dir", isFolder);
		messageHandler.obtainMessage(8, bundle).sendToTarget();
	}

	public void forceCancelTransfer() {
		messageHandler.sendEmptyMessage(14);
	}

	/** 1 no answer, 2 refused, 3 host gone, 6 FTP login failed: the connection is dropped. */
	public void onConnectionEvent(int event) {
		// Any event other than 2, 3 or 6, such as 1, shows the no-answer text.
		int text = event == 2 ? R.string.fm_refused : event == 6 ? R.string.fm_loginFailed
				: event == 3 ? R.string.disconnectedTxt : R.string.fm_noAnswer;
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
		dropRemoteConnection();
		if (transferDialog != null && transferDialog.isShowing())
			transferDialog.dismiss();
	}

	public void showTransferDialog(int type) {
		// A dialog already showing is dismissed, so only one is on screen.
		if (transferDialog != null && transferDialog.isShowing())
			transferDialog.dismiss();
		transferDialog = new android.app.ProgressDialog(this);
		transferDialog.setProgressStyle(android.app.ProgressDialog.STYLE_HORIZONTAL);
		// Type 2 means receiving; every other type gets the loading title.
		transferDialog.setTitle(type == 2 ? R.string.fm_receiving : R.string.loadingTxt);
		transferDialog.setMessage(remoteName == null ? "" : remoteName);
		// Max is 100 because updateProgress passes a percent.
		transferDialog.setMax(100);
		transferDialog.setCancelable(true);
		transferDialog.show();
	}

	public void onTransferStart(String name, long size) {
		// Stored for updateProgress.
		transferSize = size;
		if (transferDialog != null) {
			transferDialog.setMessage(name);
			transferDialog.setProgress(0);
		}
		// Tells the host, with this phone's id, that a transfer has started.
		tellHost("5100:" + deviceName);
	}

	public void updateProgress(long progress) {
		// Percent in long arithmetic before the int cast: 3 MB of 12 MB gives 25. A size of 0
		// skips the update.
		if (transferDialog != null && transferSize > 0)
			transferDialog.setProgress((int) (progress * 100 / transferSize));
	}

	public void onDownloadFinished(String path, boolean ok, boolean isDir) {
		if (transferDialog != null && transferDialog.isShowing())
			transferDialog.dismiss();
		// Nulled so that later progress calls leave no dialog to update.
		transferDialog = null;
		Toast.makeText(this, ok ? getString(R.string.fm_received, new File(path).getName()) : getString(R.string.transferFailed),
				Toast.LENGTH_SHORT).show();
		// The host is told that the transfer ended, whether or not it succeeded.
		tellHost("5001:" + deviceName);
		// Only mode 0 is reloaded.
		if (browseMode == 0)
			browseTo(listPath);
	}

	// Lines to the host go out on one worker, off the UI thread and in the order they are told.
	private void tellHost(String line) {
		// Without a session the line is dropped; each line is sent with CRLF appended.
		if (remoteConnection != null)
			hostLines.execute(new PeerNoticeTask(remoteConnection, line + "\r\n"));
	}

	// ---- Menu, Back ----

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 1 to 7 match the cases in onOptionsItemSelected.
		menu.add(0, 1, 0, R.string.fm_connect);
		menu.add(0, 2, 0, R.string.fm_disconnect);
		menu.add(0, 3, 0, R.string.fm_receivedFiles);
		menu.add(0, 4, 0, R.string.fm_wholeStorage);
		menu.add(0, 5, 0, R.string.fm_apps);
		menu.add(0, 6, 0, R.string.fm_refresh);
		menu.add(0, 7, 0, R.string.fm_help);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			startActivityForResult(new Intent(this, A2AconnectPopup.class), REQUEST_CONNECT);
			return true;
		case 2:
			new AlertDialog.Builder(this).setMessage(R.string.fm_disconnectQuestion)
					.setPositiveButton(android.R.string.ok, new ResetConfirmListener(this))
					.setNegativeButton(android.R.string.cancel, new CancelDialogListener(this)).show();
			return true;
		case 3:
		case 4:
		case 5:
			// Ids 3, 4 and 5 become modes 0, 1 and 2; force reloads even the current mode.
			switchMode(item.getItemId() - 3, true);
			return true;
		case 6:
			refreshDialog = new AlertDialog.Builder(this).setMessage(R.string.fm_refreshQuestion)
					.setPositiveButton(android.R.string.ok, new RefreshDialogListener(this))
					.setNegativeButton(android.R.string.cancel, new DismissDialogListener(this)).create();
			refreshDialog.show();
			return true;
		case 7:
			new AlertDialog.Builder(this).setItems(R.array.fm_helpItems, new HelpMenuListener(this)).show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Checked in this order: an open selection or paste bar is closed, then search results are
		// left, then an active connection asks for confirmation, then the list steps up one
		// folder, and only at the top does the activity finish.
		if (multiMenuBar.getVisibility() == View.VISIBLE || pasteMenuBar.getVisibility() == View.VISIBLE) {
			// performClick runs menu_back's own listener, so the Back key and the button behave
			// the same.
			findViewById(R.id.menu_back).performClick();
		} else if (showingResults) {
			browseTo(listPath);
		} else if (remoteConnection != null || !connectedClients.isEmpty()) {
			new AlertDialog.Builder(this).setMessage(R.string.fm_disconnectQuestion)
					.setPositiveButton(android.R.string.ok, new ClearConfirmListener(this))
					.setNegativeButton(android.R.string.cancel, new CloseDialogListener(this)).show();
		} else if (!isTopFolder(listPath)) {
			goToParentFolder();
		} else {
			super.onBackPressed();
		}
	}
}
