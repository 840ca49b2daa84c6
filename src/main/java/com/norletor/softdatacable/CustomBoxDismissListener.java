package com.norletor.softdatacable;

import android.content.DialogInterface;

class CustomBoxDismissListener implements DialogInterface.OnClickListener {
	final PrefCustomBox owner;

	CustomBoxDismissListener(PrefCustomBox box) {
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
