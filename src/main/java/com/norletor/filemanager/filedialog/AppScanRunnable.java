package com.norletor.filemanager.filedialog;

import java.util.List;

/**
 * Runs twice: first on its own thread, where it scans the apps, then on the UI thread, where it
 * hands them to the list and starts loading the icons.
 */
class AppScanRunnable implements Runnable {
	final AppScanner scanner;
	final AppAddonView view;
	private List<AppItem> found;

	AppScanRunnable(AppScanner scanner, AppAddonView view) {
		this.scanner = scanner;
		this.view = view;
	}

	public void run() {
		if (found == null) {
			found = scanner.scan();
			view.runOnUiThread(this);
		} else {
			view.items.addAll(found);
			view.loadIcons();
		}
	}
}
