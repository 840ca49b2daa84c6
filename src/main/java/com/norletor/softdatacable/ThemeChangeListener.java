/*
 * When prefs_theme_list changes, this maps the stored name to a theme resource and picks the
 * bottom panel's background: transparent for Theme_Sherlock, solid for any other theme.
 */
package com.norletor.softdatacable;

import android.content.SharedPreferences;
import android.widget.LinearLayout;

import com.common.util.DeviceUtils;

/**
 * Restyles the launcher's bottom panel when the theme setting changes.
 */
class ThemeChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
	final SoftDataCableMain owner;

	ThemeChangeListener(SoftDataCableMain main) {
		this.owner = main;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if ("prefs_theme_list".equals(key)) {
			// A missing value is mapped as an empty string.
			int theme = DeviceUtils.getThemeResource(prefs.getString(key, ""));
			// The panel is looked up on each change, so the owner's current layout must hold
			// BottomPanelContent or the cast view is null.
			LinearLayout bottomPanel = (LinearLayout) owner.findViewById(R.id.BottomPanelContent);
			if (theme == R.style.Theme_Sherlock) {
				bottomPanel.setBackgroundResource(R.drawable.abs__ab_transparent_dark_holo);
			} else {
				bottomPanel.setBackgroundResource(R.drawable.abs__ab_bottom_solid_dark_holo);
			}
		}
	}
}
