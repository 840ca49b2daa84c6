package com.norletor.filemanager.filedialog;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

/**
 * Reads the icon of one app of the list (its index, as text) from its APK, then redraws the list.
 * An APK that cannot be read keeps the default icon.
 */
class IconLoadTask extends AsyncTask<String, Void, Void> {
	final AppAddonView view;

	IconLoadTask(AppAddonView view) {
		this.view = view;
	}

	@Override
	protected Void doInBackground(String... params) {
		AppItem item = (AppItem) view.items.get(Integer.parseInt(params[0]));
		PackageManager pm = view.getPackageManager();
		PackageInfo info = pm.getPackageArchiveInfo(item.getIconUrl(), 0);
		if (info != null && info.applicationInfo != null) {
			ApplicationInfo app = info.applicationInfo;
			// An archive's resources are only found once its paths are set.
			app.sourceDir = item.getIconUrl();
			app.publicSourceDir = item.getIconUrl();
			item.icon = app.loadIcon(pm);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		view.adapter.notifyDataSetChanged();
	}
}
