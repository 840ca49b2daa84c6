package com.norletor.softdatacable;

import android.content.DialogInterface;

class NickBoxDismissListener implements DialogInterface.OnClickListener {
	final PrefNickBox owner;

	NickBoxDismissListener(PrefNickBox box) {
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
