package com.norletor.softdatacable;

import android.content.DialogInterface;

class PortBoxDismissListener implements DialogInterface.OnClickListener {
	final PrefPortBox owner;

	PortBoxDismissListener(PrefPortBox box) {
		this.owner = box;
	}

	/**
	 * OK of the error dialog: closes it and does nothing else.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
