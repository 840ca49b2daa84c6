/*
 * Saves a checkbox's state under one key in the remmeid.xml preferences file. Checked stores true
 * and unchecked deletes the key, so an absent key means unchecked; mode 0 keeps the file private
 * to the app.
 */
package com.norletor.filemanager.filedialog;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;

class RememberCheckListener implements android.view.View.OnClickListener
{
  RememberCheckListener(FileManager filemanager, String key)
  {
    super();
    this.filemanager = filemanager;
    prefKey = key;
  }

  public void onClick(View view)
  {
    CheckBox checkbox = (CheckBox)view;
    android.content.SharedPreferences.Editor editor = filemanager.getSharedPreferences("remmeid.xml", 0).edit();
    if (checkbox.isChecked())
      editor.putBoolean(prefKey, true);
    else
      editor.remove(prefKey);
    editor.commit();
  }
  final FileManager filemanager;
  private final String prefKey;
}
