/*
 * Dialog click listener that turns choice 0 or 1 into a call on FileManager's operationHandler,
 * with null as the first argument.
 */
package com.norletor.filemanager.filedialog;

import android.content.DialogInterface;

class NewItemListener implements android.content.DialogInterface.OnClickListener
{
  NewItemListener(FileManager filemanager)
  {
    super();
    this.filemanager = filemanager;
  }

  public void onClick(DialogInterface dialog, int which)
  {
	  // Choices 0 and 1 run handler operations 15 and 16. Any other choice does nothing.
	  switch (which)
	  {
		  case 0:
			  filemanager.operationHandler.execute(null, 15);
			  return;
		  case 1:
			  filemanager.operationHandler.execute(null, 16);
			  return;
		  default:
			  break;
		  }
  }
  /**
   * Set once by the constructor and read on each click.
   */
  final FileManager filemanager;
}
