/*
 * Re-sorts the current items in place when a sort option is picked, then refreshes the adapter;
 * each pick of an option flips that option's direction.
 */
package com.norletor.filemanager.filedialog;

import android.content.DialogInterface;

import java.util.Collections;

class SortOrderListener implements android.content.DialogInterface.OnClickListener
{
  SortOrderListener(FileManager filemanager)
  {
    super();
    this.filemanager = filemanager;
  }

  public void onClick(DialogInterface dialog, int which)
  {
	  switch (which)
	  {
	  // Options 0 and 1 each toggle their own comparator's direction, so repeated picks alternate
	  // between ascending and descending.
	  case 0:
		  if (filemanager.primaryComparator.isAscending())
			  filemanager.primaryComparator.setAscending(false);
		  else
			  filemanager.primaryComparator.setAscending(true);
		  Collections.sort(filemanager.getSortableItems(), filemanager.primaryComparator);
		  filemanager.fileAdapter.notifyDataSetChanged();
		  return;
	  case 1:
		  if (filemanager.secondaryComparator.isAscending())
			  filemanager.secondaryComparator.setAscending(false);
		  else
			  filemanager.secondaryComparator.setAscending(true);
		  Collections.sort(filemanager.getSortableItems(), filemanager.secondaryComparator);
		  filemanager.fileAdapter.notifyDataSetChanged();
		  return;
	  case 2:
		  // Natural order of the items, flipped on each selection
		  if (filemanager.sortDescending)
			  Collections.sort(filemanager.getSortableItems());
		  else
			  Collections.sort(filemanager.getSortableItems(), Collections.reverseOrder());
		  filemanager.sortDescending = !filemanager.sortDescending;
		  filemanager.fileAdapter.notifyDataSetChanged();
		  return;
	  default:
		  break;
	  }
  }
  final FileManager filemanager;
}
