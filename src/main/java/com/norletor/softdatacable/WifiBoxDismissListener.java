package com.norletor.softdatacable;

import android.content.DialogInterface;

class WifiBoxDismissListener implements DialogInterface.OnClickListener {
	final PrefWifiBox owner;

	WifiBoxDismissListener(PrefWifiBox box) {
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
