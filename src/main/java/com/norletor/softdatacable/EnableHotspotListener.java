/*
 * Handles the positive button of the enable-hotspot dialog. It dismisses the dialog, then asks the
 * activity to start the hotspot, passing on the Wi-Fi connection flag that was captured when the
 * dialog was built.
 */
package com.norletor.softdatacable;

import android.content.DialogInterface;

class EnableHotspotListener implements android.content.DialogInterface.OnClickListener {
	final Softdatacable activity;
	private final boolean wifiConnected;

	EnableHotspotListener(Softdatacable softdatacable, boolean wifiConnected) {
		this.activity = softdatacable;
		this.wifiConnected = wifiConnected;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		this.activity.startHotspot(this.wifiConnected);
	}
}
