package com.norletor.filemanager.filedialog;

import android.graphics.drawable.Drawable;

/**
 * One installed app of AppAddonView: its label, its APK (where the icon is read from), its store
 * page and, once IconLoadTask has read it, its icon.
 */
public class AppItem {
	private final String label;
	private final String iconUrl;
	private final String url;
	volatile Drawable icon;

	public AppItem(String label, String iconUrl, String packageName) {
		this.label = label;
		this.iconUrl = iconUrl;
		url = "market://details?id=" + packageName;
	}

	public String getLabel() {
		return label;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public String getUrl() {
		return url;
	}

	public Drawable getIcon() {
		return icon;
	}
}
