/*
 * Copies the pref_keepMobileDataConnection setting into the owner's keepMobileData flag each time
 * it changes and ignores every other key.
 */
package com.norletor.softdatacable;

import android.content.SharedPreferences;

/**
 * Follows the mobile data policy of the settings.
 */
class PrefsChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
	final Softdatacable owner;

	PrefsChangeListener(Softdatacable softdatacable) {
		this.owner = softdatacable;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if ("pref_keepMobileDataConnection".equals(key)) {
			// A missing value reads as false.
			owner.keepMobileData = prefs.getBoolean(key, false);
		}
	}
}
