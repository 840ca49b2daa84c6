/*
 * Records the tapped file item as selected, then hands the position to a SendMessageTask that runs
 * at once on a new Timer thread instead of acting inside the click callback. Taps past the end of
 * the item list are ignored.
 */
package com.norletor.filemanager.filedialog;

import android.view.View;
import android.widget.AdapterView;

import java.util.Timer;

class ItemClickListener implements android.widget.AdapterView.OnItemClickListener
{
  ItemClickListener(FileManager filemanager)
  {
    super();
    this.filemanager = filemanager;
  }

  public void onItemClick(AdapterView parent, View view, int position, long id)
  {
    if (position < filemanager.getFileItems().size()) {
        filemanager.selectedItem = filemanager.getFileItems().get(position);
        Timer timer = new Timer();
        timer.schedule(new SendMessageTask(filemanager, position), 0L);
        return;
    }
  }
  final FileManager filemanager;
}
