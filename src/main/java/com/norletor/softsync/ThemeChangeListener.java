/*
 * Watches shared preferences and, when the key prefs_theme_list changes, maps its new value to a
 * theme resource through DeviceUtils and applies it to the main view; other keys are ignored.
 */
package com.norletor.softsync;

import android.content.SharedPreferences;

import com.common.util.DeviceUtils;

/**
 * OnSharedPreferenceChangeListener实现类，用于监听应用程序主题变化。
 */
class ThemeChangeListener implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    ThemeChangeListener(AutoSyncView aThis) {
        this.owner = aThis;
    }
    final AutoSyncView owner;

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (key.equals("prefs_theme_list")) {
            owner.applyTheme(DeviceUtils.getThemeResource(prefs
                    .getString(key, "")));
        }
    }

}
