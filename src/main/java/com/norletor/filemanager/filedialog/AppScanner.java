/*
 * Builds the AppItem list for AppAddonView: each installed app without the system flag, with its
 * label, APK path and package, sorted by label; it serves as its own comparator.
 */
package com.norletor.filemanager.filedialog;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the apps installed on the device (system apps left out), sorted by label.
 */
class AppScanner implements Comparator<AppItem> {
	final AppAddonView view;

	AppScanner(AppAddonView view) {
		this.view = view;
	}

	List<AppItem> scan() {
		PackageManager pm = view.getPackageManager();
		List<AppItem> apps = new ArrayList<AppItem>();
		for (ApplicationInfo info : pm.getInstalledApplications(0)) {
			// Apps with FLAG_SYSTEM set are skipped, so only apps the user installed are listed.
			if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) continue;
			apps.add(new AppItem(pm.getApplicationLabel(info).toString(), info.sourceDir, info.packageName));
		}
		Collections.sort(apps, this);
		return apps;
	}

	/**
	 * Ignores case, so "camera" and "Camera" count as equal and the stable sort keeps their scan
	 * order.
	 */
	public int compare(AppItem a, AppItem b) {
		return a.getLabel().compareToIgnoreCase(b.getLabel());
	}
}
