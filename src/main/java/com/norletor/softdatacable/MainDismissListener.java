/*
 * A button listener that closes the dialog it was clicked in, holding a reference to the owner it
 * was created with.
 */
package com.norletor.softdatacable;

import android.content.DialogInterface;

class MainDismissListener implements DialogInterface.OnClickListener {
	final SoftDataCableMain owner;

	MainDismissListener(SoftDataCableMain main) {
		this.owner = main;
	}

	/**
	 * Closes the dialog and does nothing else.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
