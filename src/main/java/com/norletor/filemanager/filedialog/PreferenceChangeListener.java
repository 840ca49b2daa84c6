/*
 * Applies shared-preference changes to the running file manager as they happen. The theme picks
 * the bottom bar background, and flags update their fields. Sort mode, hidden files and browse
 * mode trigger a relist or a view update, and the receive-location setting recomputes the storage
 * path.
 */
package com.norletor.filemanager.filedialog;

import android.content.SharedPreferences;

import com.common.util.DeviceUtils;
import com.norletor.filemanager.filedialog.util.FileUtils;
import com.norletor.softdatacable.R;

class PreferenceChangeListener implements android.content.SharedPreferences.OnSharedPreferenceChangeListener
{
  PreferenceChangeListener(FileManager filemanager)
  {
    super();
    this.filemanager = filemanager;
  }

  public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
  {
    if (key.equals("prefs_theme_list"))
    {
      String value = prefs.getString(key, "");
      // Only the Sherlock theme gets the dark bar; every other theme value gets the inverse one.
      if (DeviceUtils.getThemeResource(value) == R.style.Theme_Sherlock)
    	  filemanager.bottomBar.setBackgroundResource(R.drawable.abs__ab_bottom_solid_dark_holo);
      else
    	  filemanager.bottomBar.setBackgroundResource(R.drawable.abs__ab_bottom_solid_inverse_holo);
    } else if (key.equals("pref_keepMobileDataConnection"))
    {
    	filemanager.keepMobileData = prefs.getBoolean(key, false);
    } else if (key.equals("prefs_sort_mode"))
    {
      try
      {
    	  // A non-numeric value leaves the previous sortMode in place, but the folder is still
    	  // relisted.
    	  filemanager.sortMode = Integer.parseInt(prefs.getString("prefs_sort_mode", "0"));
      } catch(Exception e) {};
      filemanager.browseTo(filemanager.getCurrentPath());
    } else if (key.equals("pref_dpSilentMode"))
    {
    	filemanager.silentMode = prefs.getBoolean(key, false);
    } else if (key.equals("pref_dpShowHiddenFiles"))
    {
    	filemanager.showHiddenFiles = prefs.getBoolean(key, false);
    	filemanager.browseTo(filemanager.getCurrentPath());
    } else if (key.equals("prefs_dpBrowse_mode"))
    {
      android.content.SharedPreferences.Editor editor = filemanager.preferences.edit();
      // The list/grid choice is mirrored into FMviewStyle as 1 for list and 2 for anything else,
      // and it is committed before updateViewStyle is called.
      if (prefs.getString("prefs_dpBrowse_mode", "list").equals("list"))
    	  editor.putInt("FMviewStyle", 1);
      else
    	  editor.putInt("FMviewStyle", 2);
      editor.commit();
      filemanager.updateViewStyle();
    } else if (key.equals("prefs_receiveExternal"))
    {
    	filemanager.storagePath = FileUtils.storageDir(filemanager);
      // In browse mode 0 the new storage path is opened directly; in other modes the manager
      // switches back to mode 0.
      if (filemanager.getBrowseMode() == 0)
        filemanager.browseTo(filemanager.storagePath);
      else
        filemanager.switchMode(0, true);
    }
  }
  final FileManager filemanager;
}
