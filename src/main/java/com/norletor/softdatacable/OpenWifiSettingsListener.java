/*
 * Handles the negative button of the enable-hotspot dialog. It dismisses the dialog and opens the
 * system Wi-Fi settings screen through the activity it was given.
 */
package com.norletor.softdatacable;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

class OpenWifiSettingsListener implements android.content.DialogInterface.OnClickListener {
	final Softdatacable activity;

	OpenWifiSettingsListener(Softdatacable softdatacable) {
		this.activity = softdatacable;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		this.activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
	}
}
